/*
 * A read-only game table loaded from a UTF-8 text resource (the .db files under /data). The
 * first line that is not a comment gives the type of each column, "n" for a number and "s" for
 * text; every later line is one row. Cells are separated by tabs. Lines that are empty or start
 * with '#' are skipped. getRow hands back the cells as written, so numbers come back as decimal
 * strings; getColumn hands back a whole column typed by the header.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Database {

    /**
     * true for a number column.
     */
    private boolean[] numeric;

    private String[][] rows;

    private Database() {
    }

    public static Database open(String path) throws IOException {
        InputStream in = Database.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no table " + path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        String text = new String(bytes.toByteArray(), "UTF-8");
        // A byte order mark some editors write is not part of the first cell.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }

        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(splitCells(line));
            }
            start = end + 1;
        }

        Database db = new Database();
        String[] types = (String[]) lines.elementAt(0);
        db.numeric = new boolean[types.length];
        for (int i = 0; i < types.length; i++) {
            db.numeric[i] = types[i].equals("n");
        }
        db.rows = new String[lines.size() - 1][];
        for (int i = 0; i < db.rows.length; i++) {
            db.rows[i] = (String[]) lines.elementAt(i + 1);
        }
        return db;
    }

    private static String[] splitCells(String line) {
        Vector cells = new Vector();
        int start = 0;
        int end;
        while ((end = line.indexOf('\t', start)) >= 0) {
            cells.addElement(line.substring(start, end).trim());
            start = end + 1;
        }
        cells.addElement(line.substring(start).trim());
        String[] result = new String[cells.size()];
        cells.copyInto(result);
        return result;
    }

    /**
     * Row by position, 0 being the first row after the header.
     */
    public String[] getRow(int row) {
        return rows[row];
    }

    /**
     * The first row whose column 0 equals key, or null when there is none.
     */
    public String[] getRow(String key) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0].equals(key)) {
                return rows[i];
            }
        }
        return null;
    }

    /**
     * The whole column, one entry per row: a short[] for a number column and a String[] for a
     * text column.
     */
    public Object getColumn(int column) {
        if (numeric[column]) {
            short[] values = new short[rows.length];
            for (int i = 0; i < rows.length; i++) {
                values[i] = Short.parseShort(rows[i][column]);
            }
            return values;
        }
        String[] values = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            values[i] = rows[i][column];
        }
        return values;
    }

    public int getRowCount() {
        return rows.length;
    }

    public void close() {
        rows = null;
        numeric = null;
    }
}
