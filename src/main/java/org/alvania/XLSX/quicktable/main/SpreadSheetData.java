/*
 * Loads one sheet of a workbook into a DBTable grid. ToCSV lists the sheets and converts the
 * chosen sheet to CSV. ExcelCSVParser reads the CSV, and the grid is refreshed, labelled, sized
 * and placed in one of the loader's panels according to the model string. The five-argument
 * populateGrid also writes the chosen columns to upload.dat, writes each row's first value to
 * pk.dat, posts pk.dat through DBRunURL and puts the returned values into the repeated columns.
 * The same model string given to the constructor also selects how BrowseModel colours the cells.
 */
package org.alvania.XLSX.quicktable.main;

import com.Ostermiller.util.ExcelCSVParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import org.alvania.XLSX.formitems.ComboData;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.ToCSV;
import org.alvania.XLSX.main.XLSXLoader;
import org.alvania.XLSX.quicktable.helpers.TableColumnAdjuster;
import org.alvania.XLSX.utils.MultiPartFormOutputStream;
import org.alvania.XLSX.utils.EncryptDecrypt;

import quick.dbtable.CellComponent;
import quick.dbtable.CellPropertiesModel;
import quick.dbtable.Column;
import quick.dbtable.DBTable;
import quick.dbtable.DBTableCellListener;

public class SpreadSheetData 
{
	/**
	 * Shared by both populateGrid variants; each refresh replaces the whole grid content, so only
	 * the latest load is shown.
	 */
	public DBTable dBBROWSE = new DBTable();	
	private int LAST_BROWSE_SELECTED_ROW = -1;
	private Color gridColor = new Color(253,249,222);
	private Color pkColor = new Color(240,240,240);
	private XLSXLoader XLSX_LOADER;
	Action view;
	/**
	 * "Model1" places the grid in jPanel4 and stripes rows; any other value uses jPanel6 and
	 * stripes columns.
	 */
	String WHAT_MODEL = "";
	
	public SpreadSheetData(final XLSXLoader ARG_XLSX_LOADER, String whatModel) 
	{
		XLSX_LOADER = ARG_XLSX_LOADER;
		dBBROWSE.addTableCellListener(new BrowseCellListener());
		dBBROWSE.setCellPropertiesModel(new BrowseModel(whatModel));
		WHAT_MODEL = whatModel;
		
		// Reads the event's action command as a model row number and prints it; a non-numeric
		// command makes Integer.valueOf throw NumberFormatException.
		view = new AbstractAction() 
        {
            @Override
			public void actionPerformed(ActionEvent e) 
            {
                int modelRow = Integer.valueOf( e.getActionCommand() );
                System.out.println(modelRow);
            }
        };                
	}
	
	public ArrayList<ComboData> getSheets(String FileName) throws Exception
	{		
		ToCSV convertor = new ToCSV();
		convertor.getSheets(FileName);
		return(convertor.sheetCombo);
	}
	
	public String generateCSV(int sheetno, String FileName) throws Exception
	{		
		String csvFileName = "";
		// Swaps the text after the last dot for csv, so "book.xlsx" gives "book.csv"; a name with
		// no dot gives index -1 and substring throws.
		csvFileName =  FileName.substring(0, FileName.lastIndexOf("."))+".csv";
		System.out.println("Before start convert to CSV");
		ToCSV convertor = new ToCSV();
		convertor.convertExcelToCSVSingle(FileName, csvFileName, sheetno);
		System.out.println("After start convert to CSV");	
		
		return(csvFileName);
	}	
		
	public void populateGrid(String csvFileName, int noOfRows) throws Exception
	{
		FileReader csvFile = new FileReader(csvFileName);
        
        ExcelCSVParser cp = new ExcelCSVParser(csvFile, ",".charAt(0));
        
        System.out.println("Before pop array");
        
		String [][] vals = cp.getAllValues();
		cp.close();
		
		System.out.println("After pop array");
		
		// A positive noOfRows caps the rows shown, for example 1000 parsed rows with noOfRows 50
		// shows the first 50; zero or a negative value shows every row.
		if(noOfRows > 0)
		{
			String [][] newVals = new String[Math.min(vals.length, noOfRows)][];
			for(int i = 0; i < Math.min(vals.length, noOfRows); i++)
			{
				newVals[i] = vals[i].clone();
			}
			dBBROWSE.refresh(newVals);
		}
		else
		{
			dBBROWSE.refresh(vals);
		}
		
		System.out.println("After refresh");
		
		
		System.out.println("column count="+dBBROWSE.getColumnCount());
		
		// Headers are relabelled by index through Global.getEquivColumn for at most 300 columns;
		// any later columns keep their default header.
		for(int i = 0; i < Math.min(dBBROWSE.getColumnCount(), 300); i++)
		{
			Column column1 = dBBROWSE.getColumn(i);
			column1.setHeaderValue(Global.getEquivColumn(i));
		}
		
		System.out.println("After set headers");
		
		// Auto-resize is turned off before TableColumnAdjuster runs, so the computed widths are
		// kept and not squeezed to fit the panel width.
		dBBROWSE.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		TableColumnAdjuster tca2 = new TableColumnAdjuster(dBBROWSE.getTable());
		tca2.adjustColumns();
		tca2.setOnlyAdjustLarger(false);
		
		int [] cols = new int[1];
		cols[0] =1;
		
		dBBROWSE.setFixedColumns(cols);
		
		if(WHAT_MODEL.equals("Model1"))
		{	
			Rectangle rec = XLSX_LOADER.jPanel4.getBounds();		
			dBBROWSE.setBounds(0, 0, rec.width,rec.height);
			XLSX_LOADER.jPanel4.setVisible(true);
		}
		else
		{
			Rectangle rec = XLSX_LOADER.jPanel6.getBounds();		
			dBBROWSE.setBounds(0, 0, rec.width,rec.height);
			XLSX_LOADER.jPanel6.setVisible(true);
		}
		
		System.out.println("After pop Grid");
	}
  
	/**
	 * cols holds comma-separated 1-based source column numbers, which may repeat. dbcols supplies
	 * the names for the upload header and the server lookup. mapping is written to the upload file
	 * as given.
	 */
	public void populateGrid(String csvFileName, int noOfRows, String cols, String dbcols, String mapping) throws Exception
	{
		System.out.println("cols="+cols);
		System.out.println("dbcols="+dbcols);
		
		FileReader csvFile = new FileReader(csvFileName);
        
        ExcelCSVParser cp = new ExcelCSVParser(csvFile, ",".charAt(0));
        
        System.out.println("pos=100");
        
		String [][] vals = cp.getAllValues();
		cp.close();
		
		String [] splitCols = cols.split(",");
		
		// The grid array is min(parsed rows, noOfRows) rows by the number of selected columns; a
		// negative noOfRows gives a negative size and throws NegativeArraySizeException.
		String [][] newVals = new String[Math.min(vals.length, noOfRows)][splitCols.length];
		
		String line;
		int rows = -1;
		int lastCol = -1;
		line = "";
		
		// Rows whose 1-based number is at or below this label value are header rows: they are left
		// out of upload.dat but still shown in the grid. Text that is not an integer throws
		// NumberFormatException.
		int labelCol = Integer.parseInt(XLSX_LOADER.jLabelColNum.getText());
		
		String [] dbSplitCols = dbcols.split(",");
		
		System.out.println("pos=200");
		
		// Builds the header line, so dbcols "A,B" gives "colA~#colB".
		for(int i = 0; i < dbSplitCols.length; i++)
		{
			if(i > 0)
			{
				line = line + "~#";
			}
			
			line = line + "col"+dbSplitCols[i];
		}
		
		System.out.println("pos=300");
		
		// upload.dat sits in the working directory and is overwritten on each call. It holds the
		// encrypted terminal id, the username, the source path with its modification time, the
		// mapping, the header line, and then the data rows.
		Writer fwu = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream("upload.dat"), "UTF-8"));
		
		fwu.append(EncryptDecrypt.encrypt(Global.TERMINAL_ID));
		fwu.append("\n");
		  
		File xls_file = new File(XLSX_LOADER.jOpenFile.getText());
		
		System.out.println("pos=400");  
		
		Date tDate = new Date(xls_file.lastModified());
		
		// kk gives hours from 1 to 24.
		String fileDateStr = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss").format(tDate);
		
		fwu.append(Global.USERNAME+"\n");
		fwu.append(XLSX_LOADER.jOpenFile.getText()+" (File Date: "+fileDateStr+")\n");
		fwu.append(mapping+"\n");
		fwu.append(line+"\n");
		
		System.out.println("pos=500");
		
		for(int i = 0; i < vals.length; i++)
		{
			rows++;
			lastCol = -1;
			line = "";
			boolean hasData = false;
			
			// For each selected column the row is scanned for the cell whose 1-based position
			// matches; a row shorter than that column yields no value.
			for(int k = 0; k < splitCols.length; k++)
			{
				for(int j = 0; j < vals[i].length; j++)
				{
					if(Integer.parseInt(splitCols[k]) == j+1)
					{	
						// lastCol holds the previous selected number, so a repeat such as cols
						// "3,3" adds the value to the upload line only once; the repeated grid
						// slot is later filled from the server response.
						if(lastCol != Integer.parseInt(splitCols[k]))
						{
							if(i+1 > labelCol)
							{
								// The separator goes between values. With cols "1,2" and values a
								// and b the line is "a~#b"; any row that yields a value is written.
								if(line.length() > 0)
								{
									line = line + "~#";
								}
							
								// Carriage returns and line feeds become "!>" so each record stays
								// on one line of upload.dat.
								line = line + vals[i][j].replaceAll("[\\r\\n]", "!>");
								hasData = true;
							}
						}						
						
						// Only the first noOfRows source rows fill the grid, header rows included.
						// Each value goes to its selected column's slot, so a missing cell leaves
						// its own slot null.
						if(rows < noOfRows)
						{
							String [] ss = newVals[rows];				
							ss[k] = vals[i][j];
						}
							
						// Only the first matching cell is taken for each selected column.
						break;
					}				
				}
				
				lastCol = Integer.parseInt(splitCols[k]);
			}
			
			if(hasData)
			{
				fwu.append(line+"\n");
			}
		}
		
		System.out.println("pos=600");
		
		fwu.flush();
		fwu.close();		
		
		dBBROWSE.refresh(newVals);	
		
		for(int i = 0; i < dBBROWSE.getColumnCount(); i++)
		{
			Column column1 = dBBROWSE.getColumn(i);
			column1.setHeaderValue(Global.getEquivColumn(i));
		}
		
		
		System.out.println("pos=700");  
		
		
		dBBROWSE.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		TableColumnAdjuster tca2 = new TableColumnAdjuster(dBBROWSE.getTable());
		tca2.adjustColumns();
		tca2.setOnlyAdjustLarger(false);
		
		int [] cols2 = new int[1];
		cols2[0] =1;
		
		dBBROWSE.setFixedColumns(cols2);
		
		System.out.println("pos=800");  
		  
		int row_cnt = dBBROWSE.getRowCount();
		  
		// Write the first column of each row, one per line, for the server lookup
		FileWriter fw = new FileWriter("pk.dat");		
		// One line per grid row, in grid order, so response line n maps back to grid row n.
		for( int i=0; i<row_cnt; i++ ) 
		{
			String str = (String) (dBBROWSE.getValueAt(i,0));
			
			// An empty or missing key becomes a single space so the row still produces a line and
			// later lines do not shift.
			if(str == null || str.length() == 0)
			{
				str = " ";
			}
			
			fw.write(str+"\n");
	    }
		fw.close();
	
		System.out.println("pos=900");  
		
		String inputLine = "";
		
		BufferedReader inStream = null;
		
		// Sends pk.dat with dbcols and the label row; the response lines line up with the rows of
		// pk.dat.
		inStream = DBRunURL("pk.dat",dbcols,XLSX_LOADER.jLabelColNum.getText());
		
		int rowNum = -1;
			  
		// rowNum counts response lines and is used directly as the grid row index. A failed request,
		// already reported by DBRunURL, leaves the grid as it is.
		while (inStream != null && (inputLine = inStream.readLine()) != null) {   		  			  
			rowNum++;			
			
			String [] iLine = inputLine.split("~#");
			
			if(iLine.length > 0)
			{
				int pos = 0;
				
				// Repeated source columns are filled from the returned values
				for(int k = 0; k < splitCols.length; k++)
				{								
					// Each selected column that repeats the one before it takes the next returned
					// field. pos starts at 0, so field 0 is never used: cols "4,4,7,7" puts field
					// 1 in column 1 and field 2 in column 3.
					if(k > 0)
					{
						if(Integer.parseInt(splitCols[k]) == Integer.parseInt(splitCols[k-1]))
						{
							pos++;
							dBBROWSE.setValueAt(iLine[pos],rowNum,k);
						}							
					}
				}
			}
		}
		
		if (inStream != null) inStream.close();
		
		System.out.println("pos=1000");  
		  
		// Unlike the other variant, the grid is placed only for "Model2"; any other value leaves
		// panel placement unchanged.
		if(WHAT_MODEL.equals("Model2"))
		{	
			Rectangle rec = XLSX_LOADER.jPanel6.getBounds();		
			dBBROWSE.setBounds(0, 0, rec.width,rec.height);
			XLSX_LOADER.jPanel6.setVisible(true);
		}
		
		System.out.println("pos=1100");  

	}
	
	/**
	 * Posts a multipart form to Global.URL plus "olwb_utils.get_column_data" with a 3 second
	 * connect timeout. It returns a UTF-8 reader on the response, which the caller must close. On
	 * IOException it shows an error dialog and returns null.
	 */
	public static BufferedReader DBRunURL(String filename, String cols, String header_row) 
	{
		 try 
		 {	
			URL url = new URL(Global.URL + "olwb_utils.get_column_data");

			String boundary = MultiPartFormOutputStream.createBoundary();
			URLConnection urlConn = MultiPartFormOutputStream.createConnection(url);
			urlConn.setRequestProperty("User-Agent", Global.USER_AGENT);
			urlConn.setRequestProperty("Accept","*/*");
			urlConn.setRequestProperty("Content-Type",MultiPartFormOutputStream.getContentType(boundary));
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");
			urlConn.setConnectTimeout(3000);
			
			MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(),boundary);			

			out.writeField("p_cols",cols);
			out.writeField("p_header_row",header_row);
			out.writeField("p_workbook_id",Global.WORKBOOK_ID);
			out.writeField("p_sheet_no",Global.SHEET_NO);
			out.writeField("p_tab_pref",Global.TAB_PREF);
			// The file is sent as the p_file part with a text/html content type.
			out.writeFile("p_file","text/html",new File(filename)); 
			out.close();
			// The request body must be closed before the response stream is read.
			BufferedReader inStream = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));			
			
			return inStream;
		} 
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(null,"ERROR: " + ex.toString(), "Error...",JOptionPane.ERROR_MESSAGE);
		}		
			
		return null;			
	}
	
	/**
	 * Same request shape as DBRunURL. The endpoint name is built from package_name plus
	 * ".load_to_staging", the connect timeout is 60 seconds, and session, user, terminal and
	 * message fields are added. The reply is read with the platform default charset, and the
	 * method returns null after a dialog on IOException.
	 */
	public static BufferedReader DBRunUpdate(String filename, String message, String package_name) 
	{
		 try 
		 {	
			URL url = new URL(Global.URL + package_name+".load_to_staging");

			String boundary = MultiPartFormOutputStream.createBoundary();
			URLConnection urlConn = MultiPartFormOutputStream.createConnection(url);
			urlConn.setRequestProperty("User-Agent", Global.USER_AGENT);
			urlConn.setRequestProperty("Accept","*/*");
			urlConn.setRequestProperty("Content-Type",MultiPartFormOutputStream.getContentType(boundary));
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");
			urlConn.setConnectTimeout(60000);
			
			MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(),boundary);			

			out.writeField("p_terminal_id",Global.TERMINAL_ID);
			out.writeField("p_username",Global.USERNAME);
			out.writeField("p_session_id",Global.SESSION_ID);
			out.writeField("p_tab_pref",Global.TAB_PREF);
			out.writeField("p_workbook_id",Global.WORKBOOK_ID);
			out.writeField("p_sheet_no",Global.SHEET_NO);
			out.writeField("p_message",message);
			out.writeFile("p_file","text/html",new File(filename)); 
			out.close();
			
			BufferedReader  inStream = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));			
			
			return inStream;
		} 
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(null,"ERROR: " + ex.toString(), "Error...",JOptionPane.ERROR_MESSAGE);
		}		
			
		return null;			
	}
		
	/**
	 * Edits a cell through a combo box with three fixed choices. setValue selects the matching
	 * item; for a value not in the list, JComboBox leaves the current selection unchanged.
	 */
	class MyCell implements CellComponent 
	{
		JComboBox myCombo = new JComboBox();

		MyCell() 
		{			
			myCombo.addItem("Alive");			
			myCombo.addItem("Dead");
			myCombo.addItem("Leave");
		}

		public void setValue(Object value)
		{
				myCombo.setSelectedItem(value);
		}

		@Override
		public Object getValue() 
		{
			return myCombo.getSelectedItem();
		}

		public JComponent getComponent() 
		{
			return myCombo;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void addActionListener(ActionListener listener)
		{
			myCombo.addActionListener(listener);
		}
	}
	/**
	 * Returns the cell value itself as the renderer, so every value in the column must be a
	 * JButton or the cast throws ClassCastException.
	 */
	class JTableButtonRenderer implements TableCellRenderer {        
		@Override public Component getTableCellRendererComponent(JTable table,        
					Object value, boolean isSelected, boolean hasFocus, int row, int column) {        
			JButton button = (JButton)value;        
			return button;          
		  }        
		}
	
	
	/**
	 * Renders through one shared renderButton, recoloured on each call from the selection state;
	 * the cell value is not shown on the button.
	 */
	@SuppressWarnings("serial")
	class ButtonRenderer extends JButton implements TableCellRenderer 
	{

	  private int mnemonic;
	  private Border originalBorder;
	  private Border focusBorder;
	  private JButton renderButton;
	  private JButton editButton;
	
	  private Object editorValue;
	  private boolean isButtonColumnEditor;
	  private String BUTTON_ICON = null;
	

	  public ButtonRenderer() {
	    setOpaque(true);
		renderButton = new JButton();
		editButton = new JButton();
		editButton.setFocusPainted( false );
	  }

	  @Override
	  public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus, 
	        int row, int column)
	  {
		System.out.println("in the renderer");

		if (isSelected) {
			renderButton.setForeground(table.getSelectionForeground());
			renderButton.setBackground(table.getSelectionBackground());
		} else {
			renderButton.setForeground(table.getForeground());
			renderButton.setBackground(UIManager.getColor("Button.background"));
		}

		System.out.println("in the renderer2");
		System.out.println("in the renderer3");
		return renderButton;
	  }
	}
	class BrowseModel extends CellPropertiesModel 
	{
		Font strikethroughFont;
		String WHAT_MODEL = "";
		
		public BrowseModel(String whatModel) 
		{
			Font font = new Font("arial",Font.PLAIN,12);
	        // Copies the plain Arial attributes and adds strikethrough to build strikethroughFont;
	        // getFont still returns null for every cell.
	        Map attr = font.getAttributes();
	        
	        attr.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
	        
	        strikethroughFont = new Font(attr);
	        
	        WHAT_MODEL = whatModel;
	        
		}
		
		public Font getFont(int row, int col) 
		{		 
			return null;
		}

		public Color getBackground(int row, int col) 
		{
			// In "Model1" rows alternate: even rows are white and odd rows use gridColor.
			// Otherwise column 0 uses pkColor, even columns use gridColor and odd columns are
			// white, so column 2 is tinted and column 3 is white.
			if(WHAT_MODEL.equals("Model1"))
			{
				if((row % 2) == 0)
				{
					return Color.white;
				}
				else
				{
					return(gridColor);
				}
			}
			else
			{
				if(col == 0)
				{
					return(pkColor);
				}
				else
				{
					if((col % 2) == 0)
					{
						return(gridColor);
					}
					else
					{
						return Color.white;
					}					
				}
			}
		}
	
		public int getAlignment(int row, int col) 
		{	
            // Every cell gets the same alignment value, whatever its row or column.
            return 2;
		}

	}
	
	/**
	 * Returns the new value unchanged, so every edit is accepted as typed.
	 */
	class BrowseCellListener implements DBTableCellListener 
	{
		public Object cellValueChanged(int row, int column, Object oldValue,
				Object newValue) 
		{
			return(newValue);			
		}
	}
		
	
}
