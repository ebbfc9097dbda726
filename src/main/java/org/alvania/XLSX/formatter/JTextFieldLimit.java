/*
 * A text document that holds at most a given number of characters. Made with "int" it admits
 * digits only; made with true it turns what is typed to upper case.
 */
package org.alvania.XLSX.formatter;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class JTextFieldLimit extends PlainDocument
{
    private final int limit;
    private final boolean upperCase;
    private final boolean digitsOnly;

    public JTextFieldLimit(int limit, boolean upperCase)
    {
        this.limit = limit;
        this.upperCase = upperCase;
        this.digitsOnly = false;
    }

    public JTextFieldLimit(int limit, String type)
    {
        this.limit = limit;
        this.upperCase = false;
        this.digitsOnly = "int".equals(type);
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
    {
        if (str == null || getLength() + str.length() > limit || (digitsOnly && !str.matches("[0-9]*")))
        {
            return;
        }
        super.insertString(offset, upperCase ? str.toUpperCase() : str, attr);
    }
}
