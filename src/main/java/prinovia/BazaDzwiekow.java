/*
 * Loads speech recordings from RIFF/WAVE files into a table parallel to the path table, with one
 * slot per list and word. Slots are filled either all at construction or one at a time on demand.
 * A slot is null until a read succeeds and again after zwolnijSygnalyMowy, so czyGotowySygMowy
 * tells callers whether podajSygnalMowy will return samples.
 */
package prinovia;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Speech recordings grouped in lists: adresy[lista][slowo] is the path of a 16-bit PCM WAV file.
 * A recording is read by przygotujSygnalMowy and kept until zwolnijSygnalyMowy. With stereo files
 * only the first channel is kept.
 */
public class BazaDzwiekow {

    protected final String[][] adresy;
    protected final short[][][] sygnaly;

    /**
     * Loading failures at construction are ignored, and the slot stays null.
     */
    public BazaDzwiekow(String[][] adresy, boolean wczytajOdRazu, boolean pojedynczeSlowa) {
        this.adresy = adresy;
        this.sygnaly = new short[adresy.length][][];
        for (int i = 0; i < adresy.length; i++) {
            sygnaly[i] = new short[adresy[i].length][];
            for (int j = 0; wczytajOdRazu && j < adresy[i].length; j++)
                przygotujSygnalMowy(i, j);
        }
    }

    public boolean przygotujSygnalMowy(int lista, int slowo) {
        try (DataInputStream we = new DataInputStream(new FileInputStream(adresy[lista][slowo]))) {
            byte[] naglowek = new byte[12];
            we.readFully(naglowek);
            // Only bytes 0 to 3 and 8 to 11 of the 12-byte header are checked; the size field
            // between them is not read.
            if (!"RIFF".equals(new String(naglowek, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(naglowek, 8, 4, "US-ASCII")))
                return false;
            int kanaly = 1;
            while (true) {
                byte[] id = new byte[4];
                we.readFully(id);
                // Chunk sizes are little-endian, while readInt reads big-endian, hence
                // reverseBytes.
                int rozmiar = Integer.reverseBytes(we.readInt());
                String nazwa = new String(id, "US-ASCII");
                if ("fmt ".equals(nazwa)) {
                    byte[] fmt = new byte[rozmiar];
                    we.readFully(fmt);
                    // The channel count is bytes 2 and 3 of the fmt chunk, little-endian; bytes 02
                    // 00 give 2.
                    kanaly = (fmt[2] & 0xff) | (fmt[3] & 0xff) << 8;
                } else if ("data".equals(nazwa)) {
                    // 40000 data bytes in stereo give 40000 / 2 / 2 = 10000 samples, and after
                    // each first-channel sample 2 × (2 − 1) = 2 bytes are skipped.
                    short[] probki = new short[rozmiar / 2 / kanaly];
                    for (int i = 0; i < probki.length; i++) {
                        probki[i] = Short.reverseBytes(we.readShort());
                        we.skipBytes(2 * (kanaly - 1));
                    }
                    sygnaly[lista][slowo] = probki;
                    return true;
                } else
                    we.skipBytes(rozmiar + (rozmiar & 1));
            }
        } catch (IOException | RuntimeException e) {
            // A file that ends before its data chunk, or a channel count of 0, lands here as false
            // and leaves the slot as it was.
            return false;
        }
    }

    public boolean czyGotowySygMowy(int lista, int slowo) {
        return sygnaly[lista][slowo] != null;
    }

    public short[] podajSygnalMowy(int lista, int slowo) {
        return sygnaly[lista][slowo];
    }

    public void zwolnijSygnalyMowy(int lista, int slowo) {
        sygnaly[lista][slowo] = null;
    }
}
