// Stand-in for Brigadier's StringReader: a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Stops only at a space; Brigadier stops at any character but letters, digits and _ - . +.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        // Throws on an empty word and reads no quoted strings, unlike Brigadier.
        String s = readUnquotedString();
        if (s.isEmpty()) throw new CommandSyntaxException("Expected string at position " + cursor);
        return s;
    }

    public int readInt() throws CommandSyntaxException {
        String s = readUnquotedString();
        try { return Integer.parseInt(s); }
        catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid integer '" + s + "'"); }
    }

    public float readFloat() throws CommandSyntaxException {
        String s = readUnquotedString();
        try { return Float.parseFloat(s); }
        catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid float '" + s + "'"); }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        String s = readUnquotedString();
        if (s.equals("true")) return true;
        if (s.equals("false")) return false;
        throw new CommandSyntaxException("Invalid bool '" + s + "'");
    }
}
