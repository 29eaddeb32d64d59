/*
 * Generates the game's binary data files (texts, font, pictures, sprites, tile sets and levels)
 * and writes them into one output folder. main sets the shared output folder first and then runs
 * Texts, Art and Levels in turn. Each builds its bytes in memory and hands them to write or
 * writeBlock. Pictures are assembled from PNG chunks made by chunk, header, palette and idat,
 * which picture splits into pieces so several palettes can share one pixel set. Spr gathers one
 * sprite's modules, frames and animations before packing them, and Lvl gathers one level's map,
 * object records and scripts until Levels asks for their bytes.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into a folder (src/main/resources): the font, the texts in two
 * languages, the title and logo, the sprites, the tile sets and the seven levels, in the layouts
 * GameCanvas, Unit, Sprite and ByteDecoder read. Run it with: java tools/DataGen.java
 * src/main/resources. Every picture is a placeholder of plain shapes; the glyphs come from the
 * DejaVu Sans font.
 */
public class DataGen {

    /**
     * Output folder used by write for every file name; main must set it before any other method
     * here writes.
     */
    static File out;

    /**
     * Runs the generators in a fixed sequence: the small fixed file, then the language packs and
     * index, then the font and pictures, then the levels.
     */
    public static void main(String[] args) throws IOException {
        // Set before any AWT class is touched, so fonts and images can be rendered on a machine
        // without a display.
        System.setProperty("java.awt.headless", "true");
        // Uses the first argument as the folder and falls back to the relative resources path, so
        // the default only works from the project root.
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        // Five raw bytes written as they are: two letters, a 1, then 4000 split high byte first
        // into 15 and 160.
        write("c.p", new byte[] {'W', 'M', 1, (byte) (4000 >> 8), (byte) 4000});
        Texts.write();
        Art.write();
        Levels.write();
    }

    /**
     * Writes the whole array in one call and replaces any existing file of that name.
     */
    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }

    /** A resource block: one little-endian int size per resource, then the resources. */
    static void writeBlock(String name, List<byte[]> resources) throws IOException {
        // Layout with n resources: 4n bytes of sizes, then the data in the same order. For sizes
        // 10 and 20 the data starts at 8 and 18. An empty list gives an empty file.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] r : resources) {
            le32(b, r.length);
        }
        for (byte[] r : resources) {
            b.write(r);
        }
        write(name, b.toByteArray());
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so negative values come out in 16-bit
     * two's complement, e.g. -6 becomes FA FF.
     */
    static void le16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    /**
     * Two little-endian halves, low half first, so 0x01020304 becomes 04 03 02 01.
     */
    static void le32(ByteArrayOutputStream b, int v) {
        le16(b, v);
        le16(b, v >> 16);
    }

    // ---- PNG pieces -------------------------------------------------------------------------

    static byte[] chunk(String type, byte[] data) {
        // Standard PNG chunk: 4-byte big-endian data length, 4-byte type, the data, then a
        // big-endian CRC32. A chunk is therefore 12 bytes longer than its data.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = data.length;
        b.write(n >>> 24);
        b.write(n >>> 16);
        b.write(n >>> 8);
        b.write(n);
        // The type must be at least four ASCII characters; only the first four bytes are written.
        byte[] t = type.getBytes();
        b.write(t, 0, 4);
        b.write(data, 0, n);
        // The PNG standard computes the CRC over the type and the data but not over the length
        // field.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        b.write((int) (c >>> 24));
        b.write((int) (c >>> 16));
        b.write((int) (c >>> 8));
        b.write((int) c);
        return b.toByteArray();
    }

    /** Signature and IHDR of an 8-bit palette image: the 33-byte header piece. */
    static byte[] header(int w, int h) {
        // The 13 IHDR bytes: big-endian width and height, bit depth 8, colour type 3 (palette
        // indices), then compression, filter and interlace all 0.
        byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The fixed 8-byte PNG signature; with the 25-byte IHDR chunk it makes the 33 bytes the
        // comment promises.
        b.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
        byte[] c = chunk("IHDR", ihdr);
        b.write(c, 0, c.length);
        return b.toByteArray();
    }

    /** PLTE, and a tRNS that makes entry 0 transparent when transparent is set. */
    static byte[] palette(int[] rgb, boolean transparent) {
        // Each 0xRRGGBB int becomes three bytes; only the low 24 bits are used.
        byte[] p = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            p[3 * i] = (byte) (rgb[i] >> 16);
            p[3 * i + 1] = (byte) (rgb[i] >> 8);
            p[3 * i + 2] = (byte) rgb[i];
        }
        byte[] plte = chunk("PLTE", p);
        // Without transparency every palette entry stays opaque; writeTiles relies on this so its
        // index 0 shows as a solid colour.
        if (!transparent) {
            return plte;
        }
        // A tRNS holding a single alpha of 0 affects only entry 0; PNG treats entries past the end
        // of tRNS as fully opaque.
        byte[] trns = chunk("tRNS", new byte[] {0});
        byte[] both = new byte[plte.length + trns.length];
        System.arraycopy(plte, 0, both, 0, plte.length);
        System.arraycopy(trns, 0, both, plte.length, trns.length);
        return both;
    }

    static byte[] idat(int[][] pixels) {
        // Requires a non-empty, rectangular array whose rows are all as long as row 0, with
        // palette indices 0 to 255.
        int h = pixels.length;
        int w = pixels[0].length;
        // Each scanline gets one leading filter-type byte. The new array is all zeros, so every
        // row uses filter 0 (none).
        byte[] raw = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row y starts at y * (w + 1); for an 8-wide image pixel (2, 1) lands at 9 + 1 + 2
                // = 12.
                raw[y * (w + 1) + 1 + x] = (byte) pixels[y][x];
            }
        }
        // Level 9 is maximum compression. finish marks the end of the input so that deflate emits
        // a complete zlib stream, and n is its length, which is then copied into z.
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        int n = d.deflate(buf);
        byte[] z = new byte[n];
        System.arraycopy(buf, 0, z, 0, n);
        return chunk("IDAT", z);
    }

    /**
     * The empty end chunk, built once when the class is loaded and reused by every picture and
     * tile set.
     */
    static final byte[] IEND = chunk("IEND", new byte[0]);

    /** A picture in ByteDecoder's layout: one variant per palette. */
    static byte[] picture(int[][] pixels, int[][] palettes, boolean transparent) {
        // Layout: palette count byte, le16 size of one palette piece, each piece, the 33-byte
        // header, IEND, le16 IDAT chunk size, then the IDAT chunk. Only the first piece's size is
        // stored, so every palette must have as many entries as the first.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] first = palette(palettes[0], transparent);
        b.write(palettes.length);
        // For a 7-entry palette with transparency: PLTE is 12 + 21 = 33 bytes and tRNS 12 + 1 =
        // 13, so 46 bytes are written here.
        le16(b, first.length);
        for (int[] p : palettes) {
            byte[] piece = palette(p, transparent);
            b.write(piece, 0, piece.length);
        }
        // The width comes from row 0 and the height from the number of rows.
        byte[] h = header(pixels[0].length, pixels.length);
        b.write(h, 0, h.length);
        // IEND is stored right after the header, ahead of the pixel data, and without a size
        // prefix because its 12 bytes never change.
        b.write(IEND, 0, IEND.length);
        byte[] data = idat(pixels);
        le16(b, data.length);
        b.write(data, 0, data.length);
        return b.toByteArray();
    }

    // ---- drawing helpers for placeholder art ------------------------------------------------

    /** Shapes: 0 box with a darker border (colour + 1), 1 outline only, 2 oval, 3 spikes. */
    static void shape(int[][] px, int x0, int y0, int w, int h, int c, int kind) {
        // Value 0 is never written, so a shape only adds colour and can overlay earlier shapes
        // without clearing them. There is no bounds check, so the caller keeps the box inside px.
        // Kinds 0 and 2 also use colour c + 1, so the palette needs that entry.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                int v = 0;
                // Kind 0: a filled box of c with a one-pixel border of c + 1.
                if (kind == 0) {
                    v = edge ? c + 1 : c;
                } else if (kind == 1) {
                    // Kind 1 leaves the inside untouched, which lets an outline frame a bar drawn
                    // separately.
                    v = edge ? c : 0;
                } else if (kind == 2) {
                    // Distance from the centre, scaled so the ellipse edge is 1; for w = 10,
                    // column 0 gives dx = (0.5 - 5) / 5 = -0.9.
                    double dx = (x + 0.5 - w / 2.0) / (w / 2.0);
                    double dy = (y + 0.5 - h / 2.0) / (h / 2.0);
                    double r = dx * dx + dy * dy;
                    // Inside the ellipse, pixels with r above 0.6 form a rim of c + 1 around a
                    // centre of c; outside stays 0.
                    v = r <= 1 ? (r > 0.6 ? c + 1 : c) : 0;
                } else {
                    // Any other kind draws spikes repeating every 4 columns with heights 0, 1, 1,
                    // 0. For h = 8 the tops are rows 7, 4, 4, 7, and the last two rows are always
                    // filled as a base.
                    int tooth = x % 4;
                    int top = h - 1 - (tooth < 2 ? tooth : 3 - tooth) * (h - 1) / 2;
                    v = y >= top || y >= h - 2 ? c : 0;
                }
                if (v != 0) {
                    px[y0 + y][x0 + x] = v;
                }
            }
        }
    }

    /** Text drawn into a picture with colour index c (used for the title and logo art). */
    static void label(int[][] px, String text, int size, int c, int y) {
        // Draws into a transparent ARGB image the size of px and then copies every covered pixel
        // into px as colour c, leaving the rest of px unchanged.
        BufferedImage im = new BufferedImage(px[0].length, px.length, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        // With antialiasing off, a pixel is either fully covered or empty, so the alpha test below
        // yields crisp letters.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font("DejaVu Sans", Font.BOLD, size));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.WHITE);
        // Centred horizontally; y is the text baseline, not its top.
        g.drawString(text, (px[0].length - fm.stringWidth(text)) / 2, y);
        for (int yy = 0; yy < px.length; yy++) {
            for (int x = 0; x < px[0].length; x++) {
                // Only the alpha byte is tested; the drawing colour does not matter.
                if ((im.getRGB(x, yy) >>> 24) != 0) {
                    px[yy][x] = c;
                }
            }
        }
    }
}

/**
 * The texts: the language index "I" and one pack per language. A pack starts with 13 big-endian
 * offsets, one per slot, each counted from the end of its own two bytes; a slot holds its first
 * page id, its page count and the pages, each a big-endian length and character-set indices (254
 * breaks the line, 255 and an id insert a fragment, written {id} below).
 */
class Texts {

    /**
     * Language k is written to PACKk from PAGES column k + 1, because column 0 holds the page id.
     */
    static final String[] LANGUAGES = {"English", "Deutsch"};

    /** Slot k holds pages FIRST[k] to LAST[k]: 0, 11 and 12 the menus, 1 + level the level's. */
    static final int[] FIRST = {0, 103, 106, 109, 112, 127, 132, 136, 0, 0, 0, 115, 141};

    /**
     * Pages per slot are LAST - FIRST + 1; slots 8 to 10 (0 to -1) get a count of 0 and hold only
     * their 4-byte slot header.
     */
    static final int[] LAST = {102, 105, 108, 111, 114, 131, 135, 140, -1, -1, -1, 126, 171};

    /**
     * Each row is id, English, German. Ids within a slot's range that are missing here (e.g. 31 to
     * 34) are written as empty pages. "\n" and "{id}" are turned into control bytes by encode.
     */
    static final String[][] PAGES = {
        {"0", "Wolfman", "Wolfman"},
        {"1", "Human form", "Menschengestalt"},
        {"2", "Wolf form", "Wolfsgestalt"},
        {"3", "More info", "Mehr Infos"},
        {"4", "Open the website? The game will close.", "Webseite öffnen? Das Spiel wird beendet."},
        {"5", "Level", "Level"},
        {"6", "The moon sets over the tower and the curse is broken. Thank you for playing Wolfman!",
                "Der Mond sinkt hinter den Turm und der Fluch ist gebrochen. Danke, dass du Wolfman gespielt hast!"},
        {"7", "On", "An"},
        {"8", "Off", "Aus"},
        {"9", "Code", "Code"},
        {"10", "Version", "Version"},
        {"11", "Continue", "Weiterspielen"},
        {"12", "Options", "Optionen"},
        {"13", "Exit", "Beenden"},
        {"14", "Language", "Sprache"},
        {"15", "Continue", "Weiter"},
        {"16", "New game", "Neues Spiel"},
        {"17", "Start a new game? Your progress will be lost.",
                "Neues Spiel beginnen? Dein Fortschritt geht verloren."},
        {"18", "About", "Über das Spiel"},
        {"19", "Exit the game?", "Spiel beenden?"},
        {"20", "Menu", "Menü"},
        {"21", "Restart level", "Level neu starten"},
        {"22", "Main menu", "Hauptmenü"},
        {"23", "Quit level", "Level verlassen"},
        {"24", "Quit to the main menu? This level's progress will be lost.",
                "Zurück ins Hauptmenü? Der Fortschritt in diesem Level geht verloren."},
        {"25", "Start this level again from the beginning?", "Dieses Level von vorn beginnen?"},
        {"26", "Resume", "Fortsetzen"},
        {"27", "Select level", "Level wählen"},
        {"28", "Controls", "Steuerung"},
        {"29", "Offer", "Aktion"},
        {"30", "Code issued", "Code erhalten"},
        {"35", "Help", "Hilfe"},
        {"36", "Village Edge", "Dorfrand"},
        {"37", "Dark Forest", "Dunkler Wald"},
        {"38", "Old Mill", "Alte Mühle"},
        {"39", "Monkey Grove", "Affenhain"},
        {"40", "Flooded Caves", "Geflutete Höhlen"},
        {"41", "Ruined Castle", "Burgruine"},
        {"42", "Moon Tower", "Mondturm"},
        {"43", "Wolfman, a game for MIDP 2.0 phones.\nPictures: plain placeholders.\nGlyphs: DejaVu Sans.",
                "Wolfman, ein Spiel für MIDP-2.0-Handys.\nBilder: einfache Platzhalter.\nSchrift: DejaVu Sans."},
        {"44", "Version {0}{10}", "Version {0}{10}"},
        {"45", "Health", "Gesundheit"},
        {"46", "Moon power", "Mondkraft"},
        {"47", "Lambs", "Lämmer"},
        {"48", "Score", "Punkte"},
        {"49", "Every full moon the curse wakes. Bring the lost lambs home, reach the Moon Tower and break the curse before dawn.",
                "Bei jedem Vollmond erwacht der Fluch. Bring die verirrten Lämmer heim, erreiche den Mondturm und brich den Fluch vor dem Morgen."},
        {"50", "{4} and {5} walk. {2} jumps and climbs, {3} crouches. {6} reads signs and, as the wolf, attacks. {13} turns you into the wolf while your moon power lasts. The right soft key opens the menu.",
                "{4} und {5} laufen. {2} springt und klettert, {3} duckt. {6} liest Schilder und greift als Wolf an. {13} verwandelt dich in den Wolf, solange die Mondkraft reicht. Die rechte Softtaste öffnet das Menü."},
        {"51", "What you meet on the way:", "Was dir unterwegs begegnet:"},
        {"52", "Goblins walk to and fro, bats swoop, shadow beasts need several blows. Jump on them, or strike them as the wolf. Touching them hurts.",
                "Kobolde laufen hin und her, Fledermäuse stoßen herab, Schattenbestien brauchen mehrere Treffer. Spring auf sie oder schlag sie als Wolf. Berührung tut weh."},
        {"75", "Key hints: show the key to press over signs and doors.\nLanguage: choose the language of the texts.",
                "Tastenhinweise: zeigt über Schildern und Türen die Taste.\nSprache: wählt die Sprache der Texte."},
        {"76", "With key hints on, a bubble with a digit shows which key works here.",
                "Mit Tastenhinweisen zeigt eine Blase mit einer Ziffer, welche Taste hier wirkt."},
        {"77", "Controls", "Steuerung"},
        {"78", "Select", "Wählen"},
        {"79", "Back", "Zurück"},
        {"80", "Back", "Zurück"},
        {"81", "OK", "OK"},
        {"82", "Next", "Weiter"},
        {"83", "Shadow beasts", "Schattenbestien"},
        {"84", "Foes beaten", "Besiegte Feinde"},
        {"85", "Continues", "Fortsetzungen"},
        {"86", "Time", "Zeit"},
        {"87", "Hits taken", "Treffer erlitten"},
        {"88", "Story", "Geschichte"},
        {"89", "Controls", "Steuerung"},
        {"90", "Objects", "Gegenstände"},
        {"91", "Foes", "Feinde"},
        {"92", "Credits", "Mitwirkende"},
        {"93", "Key hints", "Tastenhinweise"},
        {"102", "{6} next", "{6} weiter"},
        {"103", "The full moon rises over the village. Bring the lost lambs home!\n{11}",
                "Der Vollmond steigt über dem Dorf auf. Bring die verirrten Lämmer heim!\n{11}"},
        {"104", "When your moon power is high, press {13} to become the wolf.",
                "Ist deine Mondkraft hoch, drück {13}, um zum Wolf zu werden."},
        {"105", "Sign: springs throw you high. The gate opens for three lambs.",
                "Schild: Federn schleudern dich hoch. Das Tor öffnet sich für drei Lämmer."},
        {"106", "The forest is dark. Vines let you climb with {2}.\n{11}",
                "Der Wald ist dunkel. An Ranken kletterst du mit {2}.\n{11}"},
        {"107", "Goblins guard the clearing. The way on stays shut until they are beaten.",
                "Kobolde bewachen die Lichtung. Der Weg bleibt zu, bis sie besiegt sind."},
        {"108", "Sign: the wind in the gorge blows you back.",
                "Schild: Der Wind in der Schlucht drückt dich zurück."},
        {"109", "The old mill creaks. Belts and planks move by themselves.\n{11}",
                "Die alte Mühle knarrt. Bänder und Bretter bewegen sich von selbst.\n{11}"},
        {"110", "Something moved at the far end of the mill!",
                "Am anderen Ende der Mühle hat sich etwas bewegt!"},
        {"111", "Sign: cracked planks give way under your weight.",
                "Schild: Rissige Bretter geben unter dir nach."},
        {"112", "Monkeys chatter high in the trees.\n{11}", "Hoch in den Bäumen schnattern Affen.\n{11}"},
        {"113", "Sign: the wolf can smash wooden barriers.",
                "Schild: Der Wolf kann Holzsperren zerschlagen."},
        {"114", "Milo: Ooh, a wolfman! Take me along, please. I know every path out of this grove, and I am not afraid of the dark!",
                "Milo: Uh, ein Wolfsmensch! Nimm mich bitte mit. Ich kenne jeden Weg aus diesem Hain, und vor der Dunkelheit habe ich keine Angst!"},
        {"115", "Lambs: walk into them to bring them home.", "Lämmer: lauf zu ihnen, um sie heimzubringen."},
        {"116", "Gates open once you have brought enough lambs.", "Tore öffnen sich, wenn du genug Lämmer gebracht hast."},
        {"117", "Springs throw you up when you land on them.", "Federn schleudern dich hoch, wenn du auf ihnen landest."},
        {"118", "Coins heal a little.", "Münzen heilen ein wenig."},
        {"119", "Feathers and moon orbs give moon power.", "Federn und Mondkugeln geben Mondkraft."},
        {"120", "Planks move or fall. Stand on them with care.", "Bretter bewegen sich oder fallen. Vorsicht beim Betreten."},
        {"121", "Belts carry you along.", "Bänder tragen dich mit."},
        {"122", "Vines can be climbed.", "An Ranken kannst du klettern."},
        {"123", "Thorns and spikes hurt. Some spikes come and go.", "Dornen und Stacheln tun weh. Manche Stacheln kommen und gehen."},
        {"124", "Flags keep your progress. After a fall you start there.", "Fahnen sichern deinen Fortschritt. Nach einem Sturz geht es dort weiter."},
        {"125", "The doorway at the end leads to the next level.", "Der Durchgang am Ende führt ins nächste Level."},
        {"126", "Right soft key: skip", "Rechte Softtaste: überspringen"},
        {"127", "The caves are flooding! Reach the exit before the water does.\n{11}",
                "Die Höhlen laufen voll! Erreiche den Ausgang vor dem Wasser.\n{11}"},
        {"128", "Each marker you pass gives you more time.",
                "Jede Marke, die du passierst, gibt dir mehr Zeit."},
        {"129", "Sign: the green pool heals you.", "Schild: Der grüne Teich heilt dich."},
        {"130", "Sign: the purple mist hurts.", "Schild: Der violette Nebel tut weh."},
        {"131", "Sign: the mud slows you down.", "Schild: Der Schlamm bremst dich."},
        {"132", "The castle lies in ruins. Bats nest in the towers.\n{11}",
                "Die Burg liegt in Trümmern. In den Türmen nisten Fledermäuse.\n{11}"},
        {"133", "A shadow beast! More goblins come when you get near it.",
                "Eine Schattenbestie! Kommst du ihr nahe, kommen mehr Kobolde."},
        {"134", "Sign: the doorway leads to the other wing.",
                "Schild: Der Durchgang führt in den anderen Flügel."},
        {"135", "Sign: rolling logs block the hall.", "Schild: Rollende Stämme versperren die Halle."},
        {"136", "The Moon Tower. The curse began here.\n{11}", "Der Mondturm. Hier begann der Fluch.\n{11}"},
        {"137", "Climb to the top before the moon sets.", "Klettere nach oben, bevor der Mond sinkt."},
        {"138", "Sign: the last lambs hide near the top.", "Schild: Die letzten Lämmer verstecken sich oben."},
        {"139", "Sign: springs lead up the tower.", "Schild: Federn führen den Turm hinauf."},
        {"140", "The top at last. The moonlight fades.", "Endlich oben. Das Mondlicht verblasst."},
        {"141", "any key", "beliebige Taste"},
        {"142", "Press 5\nto go on", "Drück 5\nfür weiter"},
        {"143", "Offer: finish all seven levels while it lasts and you get a code.\n{12}",
                "Aktion: Schaffe alle sieben Level, solange sie läuft, und du bekommst einen Code.\n{12}"},
        {"144", "Well done! Your code:\n{9}", "Gut gemacht! Dein Code:\n{9}"},
        {"145", "You already have your code:\n{9}\n{12}", "Du hast deinen Code schon:\n{9}\n{12}"},
        {"146", "-", "-"},
        {"147", "Level complete", "Level geschafft"},
        {"148", "You were beaten! Try again from the last flag?", "Du wurdest besiegt! Ab der letzten Fahne weiter?"},
        {"149", "Time is up! Try again?", "Die Zeit ist um! Noch einmal?"},
        {"150", "Please wait", "Bitte warten"},
        {"151", "Yes", "Ja"},
        {"152", "No", "Nein"},
        {"153", "Back", "Zurück"},
        {"154", "Loading", "Lädt"},
        {"155", "Press 5 to start", "Drück 5 zum Starten"},
        {"156", "Press any key", "Beliebige Taste drücken"},
        {"157", "Game over", "Spiel vorbei"},
        {"158", "Skip", "Weiter"},
        {"159", "Next", "Weiter"},
        {"160", "Back", "Zurück"},
        {"161", "Paused. Press 5 to go on.", "Pause. Drück 5 für weiter."},
        {"162", "[1]", "[1]"},
        {"163", "On", "An"},
        {"164", "Off", "Aus"},
        {"165", "The game could not be saved. Go on without saving?",
                "Das Spiel konnte nicht gespeichert werden. Ohne Speichern weiter?"},
        {"166", "Up", "Hoch"},
        {"167", "Down", "Runter"},
        {"168", "Left", "Links"},
        {"169", "Right", "Rechts"},
        {"170", "Fire", "Feuer"},
        {"171", "/", "/"},
    };

    /** The character set: space and no-break space first, then every character the texts use. */
    static char[] charSet() {
        // The TreeSet sorts by char value and drops duplicates, so a glyph's index depends only on
        // which characters the texts contain.
        TreeSet<Character> set = new TreeSet<Character>();
        // Digits, capitals and some punctuation are always present, even if no page uses them.
        StringBuilder all = new StringBuilder("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ[]/+%:.,*#-!?'");
        for (String[] p : PAGES) {
            all.append(p[1]).append(p[2]);
        }
        for (String l : LANGUAGES) {
            all.append(l);
        }
        // Placeholders and line breaks are removed first because encode writes them as bytes 255
        // and 254 rather than glyph indices.
        String text = all.toString().replaceAll("\\{\\d+\\}", "").replace("\n", "");
        // Adding an upper-case copy gives every letter a capital glyph too; for example "ü" brings
        // "Ü".
        text += text.toUpperCase();
        for (char c : text.toCharArray()) {
            // Space is skipped here because it is fixed at index 0 below.
            if (c != ' ') {
                set.add(c);
            }
        }
        // Two leading slots are reserved for space and the no-break space; writeFont draws glyphs
        // only from index 2 on.
        char[] cs = new char[set.size() + 2];
        cs[0] = ' ';
        cs[1] = '\u00a0';
        int i = 2;
        for (char c : set) {
            cs[i++] = c;
        }
        return cs;
    }

    /**
     * Turns one page into bytes: "Ja\n{9}" becomes the index of J, the index of a, 254, 255 and 9.
     */
    static byte[] encode(String s, char[] cs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                b.write(254);
            } else if (c == '{') {
                // The id between the braces is parsed as a decimal number. Setting i to the
                // closing brace lets the loop's i++ resume after it.
                int end = s.indexOf('}', i);
                b.write(255);
                b.write(Integer.parseInt(s.substring(i + 1, end)));
                i = end;
            } else {
                // Each other character becomes its index in the character set.
                b.write(new String(cs).indexOf(c));
            }
        }
        return b.toByteArray();
    }

    /**
     * The character set is computed once for all packs. writeFont computes it again from the same
     * tables, so the glyph indices in the font match the page bytes.
     */
    static void write() throws IOException {
        char[] cs = charSet();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream idx = new DataOutputStream(index);
        // Index "I": language count, that count minus one, then for each language its number and
        // its name.
        idx.writeByte(LANGUAGES.length);
        idx.writeByte(LANGUAGES.length - 1);
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            idx.writeByte(lang);
            // writeUTF stores a 2-byte big-endian length followed by the name in modified UTF-8.
            idx.writeUTF(LANGUAGES[lang]);
            DataGen.write("PACK" + lang, pack(lang + 1, cs));
        }
        DataGen.write("I", index.toByteArray());
    }

    /**
     * Two passes: the slot data is written first to learn each slot's start, and then the 26-byte
     * offset table is written in front of it.
     */
    static byte[] pack(int column, char[] cs) throws IOException {
        ByteArrayOutputStream slots = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(slots);
        int[] offsets = new int[13];
        for (int slot = 0; slot < 13; slot++) {
            // Offset of this slot within the slot area alone, before the 26-byte table is put in
            // front.
            offsets[slot] = s.size();
            int count = LAST[slot] - FIRST[slot] + 1;
            s.writeShort(FIRST[slot]);
            s.writeShort(count);
            // Pages are written in id order; a slot's page count is fixed by the range, whether or
            // not a page exists.
            for (int id = FIRST[slot]; id <= LAST[slot]; id++) {
                byte[] page = new byte[0];
                // Linear search over all rows. If an id occurred twice, the later row would win;
                // with no match the page stays empty and is written as length 0.
                for (String[] p : PAGES) {
                    if (Integer.parseInt(p[0]) == id) {
                        page = encode(p[column], cs);
                    }
                }
                s.writeShort(page.length);
                s.write(page);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int slot = 0; slot < 13; slot++) {
            // Converts to "from the end of this entry": data begins at 26 + offset and entry k
            // ends at 2k + 2, so slot 0 stores 24 and slot 1 stores 22 + its offset.
            d.writeShort(26 - 2 * slot - 2 + offsets[slot]);
        }
        // The slot data follows the 13 two-byte entries directly, which the conversion above
        // requires.
        d.write(slots.toByteArray());
        return b.toByteArray();
    }
}

/** A sprite being built: modules packed side by side in one picture, frames and animations. */
class Spr {

    /**
     * Palette variants written with the picture; all need as many entries as the first (see
     * picture) and must include every colour index the modules draw.
     */
    final int[][] palettes;

    /**
     * One entry per module: width, height, colour, shape kind and two offsets.
     */
    final List<int[]> modules = new ArrayList<int[]>();

    /**
     * Each frame is a flat list of triples: module index, dx, dy.
     */
    final List<int[]> frames = new ArrayList<int[]>();

    /**
     * Marker coordinates in (x, y) pairs, kept at the same index as their frame in frames.
     */
    final List<int[]> points = new ArrayList<int[]>();

    /**
     * Each animation is a list of frame indices, played in list order.
     */
    final List<int[]> anims = new ArrayList<int[]>();

    Spr(int[]... palettes) {
        this.palettes = palettes;
    }

    /** A module w x h of colour c and shape kind, placed by drawPart at (offX, offY). */
    int module(int w, int h, int c, int kind, int offX, int offY) {
        // Returns the module's index, which frames refer to; indices follow call order.
        modules.add(new int[] {w, h, c, kind, offX, offY});
        return modules.size() - 1;
    }

    /**
     * Module with zero offsets, the common case.
     */
    int module(int w, int h, int c, int kind) {
        return module(w, h, c, kind, 0, 0);
    }

    /** A frame of parts (module, dx, dy) with marker points (x, y). */
    int frame(int[] parts, int... pts) {
        // frames and points are always added together so their indices stay aligned.
        frames.add(parts);
        points.add(pts);
        return frames.size() - 1;
    }

    int frame(int... parts) {
        // A frame with no marker points.
        return frame(parts, new int[0]);
    }

    void anim(int... f) {
        // Animation numbers are the order of anim calls, so the call order inside each builder is
        // the sprite's numbering.
        anims.add(f);
    }

    /** One animation of one frame of one module, anchored at (dx, dy). */
    void single(int w, int h, int c, int kind, int dx, int dy) {
        // Adds one module, one frame and one animation at once. In hud, for example, the fourth
        // call makes animation 3, the 62 x 6 box.
        anim(frame(module(w, h, c, kind), dx, dy));
    }

    /** {layout, pixels} in Sprite's and ByteDecoder's layouts. */
    byte[][] build() {
        // Modules sit in one row with a one-pixel gap before each: widths 6 and 2 give a width of
        // 1 + 7 + 3 = 11, placed at x = 1 and x = 8.
        int width = 1;
        int height = 1;
        for (int[] m : modules) {
            width += m[0] + 1;
            height = Math.max(height, m[1]);
        }
        // As tall as the tallest module; all modules are drawn from row 0.
        int[][] px = new int[height][width];
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Layout part: module count, then per module its x, y (always 0), width and height as le16
        // and its two offsets as single bytes.
        DataGen.le16(b, modules.size());
        int x = 1;
        for (int[] m : modules) {
            // Pixels are drawn at the same x that is recorded for the module, so layout and
            // picture agree.
            DataGen.shape(px, x, 0, m[0], m[1], m[2], m[3]);
            DataGen.le16(b, x);
            DataGen.le16(b, 0);
            DataGen.le16(b, m[0]);
            DataGen.le16(b, m[1]);
            // Negative offsets are stored as one unsigned byte, so -88 becomes 168.
            b.write(m[4]);
            b.write(m[5]);
            x += m[0] + 1;
        }
        // Frames: part count byte, then per part a module byte and dx, dy as le16, then a point
        // count byte and every coordinate as le16.
        DataGen.le16(b, frames.size());
        for (int f = 0; f < frames.size(); f++) {
            int[] parts = frames.get(f);
            b.write(parts.length / 3);
            for (int p = 0; p < parts.length; p += 3) {
                b.write(parts[p]);
                DataGen.le16(b, parts[p + 1]);
                DataGen.le16(b, parts[p + 2]);
            }
            int[] pts = points.get(f);
            b.write(pts.length / 2);
            for (int v : pts) {
                DataGen.le16(b, v);
            }
        }
        // Animations: frame count byte, then each frame index as one byte.
        DataGen.le16(b, anims.size());
        for (int[] a : anims) {
            b.write(a.length);
            for (int f : a) {
                b.write(f);
            }
        }
        // Rejects any pixel whose colour index has no entry in the first palette; kind 0 and 2
        // borders use c + 1, so an entry c alone is not enough.
        for (int[] row : px) {
            for (int v : row) {
                if (v >= palettes[0].length) {
                    throw new IllegalStateException("colour " + v + " is not in the palette");
                }
            }
        }
        // The picture always gets transparency, so colour 0 is see-through in every sprite.
        return new byte[][] {b.toByteArray(), DataGen.picture(px, palettes, true)};
    }
}

/** The font, the title and logo, the sprites and the tile sets. */
class Art {

    /**
     * i0 holds the title picture as resource 0 and the logo as resource 1.
     */
    static void write() throws IOException {
        writeFont();
        List<byte[]> pictures = new ArrayList<byte[]>();
        pictures.add(title());
        pictures.add(logo());
        DataGen.writeBlock("i0", pictures);
        writeSprites();
        writeTiles();
    }

    /**
     * fn0: resource 0 the character set (a big-endian count and characters), 1 the header (line
     * height, baseline, space width, a big-endian glyph count and per glyph its code, cell width,
     * height, x and y in the picture and ascent), 2 the picture in three colours: normal, selected
     * row and dimmed.
     */
    static void writeFont() throws IOException {
        // Same character set as the language packs, so glyph entries refer to the same indices
        // encode writes.
        char[] cs = Texts.charSet();
        // A 1 x 1 probe image only supplies font metrics, because the atlas size is known only
        // after every glyph has been measured.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        Font font = new Font("DejaVu Sans", Font.PLAIN, 10);
        FontMetrics fm = pg.getFontMetrics(font);
        // Every glyph's baseline is 10 pixels below the top of its 13-pixel-high cell.
        int ascent = 10;
        int cell = 13;
        int atlasW = 256;
        List<int[]> glyphs = new ArrayList<int[]>();
        int x = 0;
        int y = 0;
        // Starts at 2, so space and the no-break space get no glyph; the header stores a space
        // width instead.
        for (int i = 2; i < cs.length; i++) {
            // One extra column per glyph leaves room for the drop shadow added below.
            int w = fm.charWidth(cs[i]) + 1;
            // Glyphs are laid out in rows 256 wide: at x = 250, a glyph of width 8 does not fit,
            // so it starts the next row at y + 13.
            if (x + w > atlasW) {
                x = 0;
                y += cell;
            }
            glyphs.add(new int[] {i, w, x, y});
            x += w;
        }
        // The atlas ends with the last row's full cell height.
        int atlasH = y + cell;
        BufferedImage im = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int[] gl : glyphs) {
            // The clip keeps parts of a glyph that stick out of its cell from spilling into a
            // neighbouring cell.
            g.setClip(gl[2], gl[3], gl[1], cell);
            g.drawString(String.valueOf(cs[gl[0]]), gl[2], gl[3] + ascent);
        }
        int[][] px = new int[atlasH][atlasW];
        for (int yy = 0; yy < atlasH; yy++) {
            for (int xx = 0; xx < atlasW; xx++) {
                // Every drawn pixel becomes colour 1 (the letter colour); everything else stays 0.
                if ((im.getRGB(xx, yy) >>> 24) != 0) {
                    px[yy][xx] = 1;
                }
            }
        }
        // Shadow pass: an empty pixel whose up-left neighbour is letter colour becomes 2, giving a
        // one-pixel shadow down and to the right. Starting the loops one past the cell's first row
        // and column keeps the neighbour inside the same cell.
        for (int[] gl : glyphs) {
            for (int yy = gl[3] + cell - 1; yy > gl[3]; yy--) {
                for (int xx = gl[2] + gl[1] - 1; xx > gl[2]; xx--) {
                    if (px[yy][xx] == 0 && px[yy - 1][xx - 1] == 1) {
                        px[yy][xx] = 2;
                    }
                }
            }
        }
        ByteArrayOutputStream set = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(set);
        // Resource 0: big-endian count, then each character as a big-endian UTF-16 unit.
        s.writeShort(cs.length);
        for (char c : cs) {
            s.writeChar(c);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        // Line height 12 and ascent 10 are fixed, and the space width is measured like a glyph
        // cell, with one extra pixel.
        h.writeByte(12);
        h.writeByte(ascent);
        h.writeByte(fm.charWidth(' ') + 1);
        h.writeShort(glyphs.size());
        for (int[] gl : glyphs) {
            // The first field is the glyph's index in the character set, not the character itself.
            // x fits in one byte because x + width never exceeds 256.
            h.writeByte(gl[0]);
            h.writeByte(gl[1]);
            h.writeByte(cell);
            h.writeByte(gl[2]);
            h.writeByte(gl[3]);
            h.writeByte(ascent);
        }
        List<byte[]> fn = new ArrayList<byte[]>();
        fn.add(set.toByteArray());
        fn.add(head.toByteArray());
        // The three palettes differ only in entry 1, the letter colour; entry 0 is transparent and
        // entry 2 is the shared shadow colour.
        fn.add(DataGen.picture(px, new int[][] {{0, 0xFFFFFF, 0x101018}, {0, 0xFFD840, 0x101018},
                {0, 0x8890A0, 0x101018}}, true));
        DataGen.writeBlock("fn0", fn);
    }

    static byte[] title() {
        // A 160 x 72 picture: a bordered box from row 8, an oval at the top right that sticks out
        // above the box, and the title text in colour 5 with its baseline at row 60.
        int[][] px = new int[72][160];
        DataGen.shape(px, 0, 8, 160, 64, 1, 0);
        DataGen.shape(px, 118, 0, 34, 34, 3, 2);
        DataGen.label(px, "WOLFMAN", 26, 5, 60);
        // Six entries are needed: the box uses 1 and 2, the oval 3 and 4, and the text 5.
        return DataGen.picture(px, new int[][] {{0, 0x202848, 0x8090C0, 0xF0E8B0, 0xC0B070, 0xE0E0F0}}, true);
    }

    static byte[] logo() {
        // A 48 x 48 oval in colours 1 and 2 with a smaller 20 x 20 oval in colours 3 and 4 centred
        // inside it (offset 14 on both axes).
        int[][] px = new int[48][48];
        DataGen.shape(px, 0, 0, 48, 48, 1, 2);
        DataGen.shape(px, 14, 14, 20, 20, 3, 2);
        return DataGen.picture(px, new int[][] {{0, 0xE0E0F0, 0x9090B0, 0x202040, 0x000010}}, true);
    }

    /**
     * Seven entries: person draws colours 1, 3 and 5, and their box borders use 2, 4 and 6.
     */
    static final int[] HERO = {0, 0xE0B080, 0x8A6040, 0x3060C0, 0x203870, 0x604830, 0x302010};

    /**
     * Built to the same layout as HERO so that person and intro can draw the wolf with the same
     * colour numbers.
     */
    static final int[] WOLF = {0, 0x8A9098, 0x4A5058, 0xB0B8C0, 0x60686E, 0xF0F0F0, 0x303030};

    /** Resource n of the table "s" is sprite layout n and n + 1 its pixels; SLOTS name each. */
    static void writeSprites() throws IOException {
        // Every sprite contributes two resources, layout then pixels, so sprite k's layout is at
        // 2k in res.
        List<byte[]> res = new ArrayList<byte[]>();
        Spr[] sprites = {
            person(HERO, false), hud(), intro(), cursor(), person(WOLF, true), background(), panel(),
            enemies(), lambs(), pickups(), vine(), thorns(), doors(), planks(), imp(), hazards(), npcs(),
            imp(), icons(), bubble()
        };
        for (Spr s : sprites) {
            byte[][] b = s.build();
            res.add(b[0]);
            res.add(b[1]);
        }
        // Splits res into eleven files, s0 to s10. s0 to s4 hold one sprite each (hero, hud,
        // intro, cursor, wolf); s5 holds the seven sprites from background to thorns; s6 doors,
        // planks, imp and hazards; s7 to s10 hold npcs, the second imp, icons and bubble.
        int[] blocks = {0, 2, 4, 6, 8, 10, 24, 32, 34, 36, 38, 40};
        for (int k = 0; k + 1 < blocks.length; k++) {
            DataGen.writeBlock("s" + k, res.subList(blocks[k], blocks[k + 1]));
        }
    }

    /** The hero (slot 0) or the wolf (slot 17): stand, walk, jump, attack, crouch, climb, down. */
    static Spr person(int[] pal, boolean wolf) {
        // The feet are at y = 0: legs span -6 to 0, the body -14 to -6 and the head -20 to -14.
        // Wolf and hero differ only in their widths and offsets.
        Spr s = new Spr(pal);
        int head = s.module(wolf ? 8 : 6, 6, 1, 0);
        int eye = s.module(2, 2, 5, 0);
        int body = s.module(wolf ? 12 : 8, 8, 3, 0);
        int legs = s.module(8, 6, 5, 0);
        int stride = s.module(12, 6, 5, 0);
        int low = s.module(wolf ? 12 : 8, 6, 3, 0);
        int arms = s.module(12, 3, 1, 0);
        int claw = s.module(6, 4, 5, 0);
        int lying = s.module(18, 5, 3, 0);
        // Horizontal offsets of head and body; wider wolf parts need different shifts.
        int hx = wolf ? -2 : -3;
        int bx = wolf ? -6 : -4;
        int stand = s.frame(new int[] {legs, -4, -6, body, bx, -14, head, hx, -20, eye, hx + 4, -18});
        int walk = s.frame(new int[] {stride, -6, -6, body, bx, -14, head, hx, -20, eye, hx + 4, -18});
        // The jump frame is the stand frame raised by 2 pixels.
        int jump = s.frame(new int[] {legs, -4, -8, body, bx, -16, head, hx, -22, eye, hx + 4, -20});
        int strike = s.frame(new int[] {legs, -4, -6, body, bx, -14, head, hx, -20, eye, hx + 4, -18, claw, 6, -14});
        // Crouching replaces legs and body with one low block, so the head drops from -20 to -12.
        int crouch = s.frame(new int[] {low, bx, -6, head, hx, -12, eye, hx + 4, -10});
        int climb = s.frame(new int[] {legs, -4, -6, body, bx, -14, head, hx, -20, arms, -6, -22});
        int down = s.frame(new int[] {lying, -9, -5});
        // Always seven animations in the same order (stand, walk, jump, attack, crouch, climb,
        // down), so hero and wolf share animation numbers.
        s.anim(stand);
        // Walking alternates the stride frame with the stand frame.
        s.anim(walk, stand);
        s.anim(jump);
        // Only the wolf gets the claw frame; the hero's attack slot repeats stand.
        s.anim(wolf ? strike : stand);
        s.anim(crouch);
        s.anim(climb);
        s.anim(down);
        return s;
    }

    /** Slot 3, anchored at the screen's bottom left: portraits, health bar, and the timer. */
    static Spr hud() {
        // Fifteen entries cover the highest colours used here, 13 and its border 14.
        Spr s = new Spr(new int[] {0, 0xE0B080, 0x8A6040, 0x8A9098, 0x4A5058, 0xF0F0F0, 0xF0F0F0,
                0x501010, 0x300808, 0xE03030, 0x801818, 0x303848, 0x181C28, 0xF08020, 0x904010});
        // Animations 0 and 1 are two 16 x 16 portraits in hero skin and wolf colours, placed 18
        // pixels above the anchor.
        s.single(16, 16, 1, 0, 2, -18);
        s.single(16, 16, 3, 0, 2, -18);
        // The 64 x 8 outline at x 21 encloses the 62 x 6 fills at x 22, one pixel in on every
        // side; animations 3 and 4 are the same bar in two colours.
        s.single(64, 8, 5, 1, 21, -14);
        s.single(62, 6, 7, 0, 22, -13);
        s.single(62, 6, 9, 0, 22, -13);
        // Animations 5 to 8: two 12 x 32 boxes, each with a 6 x 26 outline inset by 3 on every
        // side.
        s.single(12, 32, 11, 0, -6, 0);
        s.single(6, 26, 5, 1, -3, 3);
        s.single(12, 32, 13, 0, -6, 0);
        s.single(6, 26, 9, 1, -3, 3);
        return s;
    }

    /** Slot 8: the intro's howling wolf, head down and up. */
    static Spr intro() {
        // Body and legs stay fixed; only the head moves between frames.
        Spr s = new Spr(WOLF);
        int body = s.module(28, 14, 1, 0);
        int head = s.module(12, 10, 3, 0);
        int legs = s.module(24, 8, 1, 0);
        int low = s.frame(legs, -12, 4, body, -14, -8, head, 8, -12);
        int mid = s.frame(legs, -12, 4, body, -14, -8, head, 10, -16);
        int high = s.frame(legs, -12, 4, body, -14, -8, head, 12, -20);
        // Each step raises the head 4 pixels and moves it 2 to the right; the sequence low, mid,
        // high, high, mid then loops back to low.
        s.anim(low, mid, high, high, mid);
        return s;
    }

    /** Slot 37: the bar behind the selected menu row, six steps of a wobble. */
    static Spr cursor() {
        // Entries 1 to 4 give two bar colours with their borders, and 5 and 6 give the tip.
        Spr s = new Spr(new int[] {0, 0x2C5C8C, 0x5890C8, 0x3A70A8, 0x70A8E0, 0xF0D040, 0x907020});
        int[] widths = {140, 144, 148, 152, 148, 144};
        int[] f = new int[6];
        for (int i = 0; i < 6; i++) {
            // Even frames use colour 1 and odd frames colour 3, so the colour alternates as the
            // width changes.
            int bar = s.module(widths[i], 14, 1 + 2 * (i & 1), 0);
            int tip = s.module(4, 6, 5, 0);
            // The bar is centred on the anchor both ways (-w / 2, -7 for 14 rows), and the tip
            // sits 3 pixels inside its left end, centred vertically.
            f[i] = s.frame(bar, -widths[i] / 2, -7, tip, -widths[i] / 2 + 3, -3);
        }
        s.anim(f);
        return s;
    }

    /** Slot 5: the strip across the top of the menus, drawn centred. */
    static Spr background() {
        // A single 176-wide module with -88 as its offset and as the frame's dx: half its width,
        // so it is centred on the anchor.
        Spr s = new Spr(new int[] {0, 0x7A8A91, 0x5A6A71, 0xF0E8B0, 0xC0B070});
        int sky = s.module(176, 40, 1, 0, -88, 0);
        s.anim(s.frame(sky, -88, 0));
        return s;
    }

    /** Slot 2: panel corners (frames 0-3) and the top and bottom ornaments (4, 5). */
    static Spr panel() {
        // Frames 0 to 3 are the same 7 x 7 square shifted by 3 or 4 pixels for each corner; 4 and
        // 5 are identical 9 x 4 bars.
        Spr s = new Spr(new int[] {0, 0xD0A040, 0x805820});
        s.single(7, 7, 1, 0, -4, -4);
        s.single(7, 7, 1, 0, -3, -4);
        s.single(7, 7, 1, 0, -4, -3);
        s.single(7, 7, 1, 0, -3, -3);
        s.anim(s.frame(s.module(9, 4, 1, 0, 0, 0), -4, -2));
        s.single(9, 4, 1, 0, -4, -2);
        return s;
    }

    /** Slot 11: goblins (0) and shadow beasts (1). */
    static Spr enemies() {
        // Goblins use colours 1 and 2, beasts 3 and 4, and the eyes 5 with border 6.
        Spr s = new Spr(new int[] {0, 0x40A040, 0x205020, 0x7040A0, 0x382050, 0xF0F040, 0x000000});
        int g1 = s.module(12, 14, 1, 0);
        int g2 = s.module(12, 13, 1, 0);
        int b1 = s.module(16, 16, 3, 0);
        int b2 = s.module(16, 15, 3, 0);
        int eye = s.module(2, 2, 5, 0);
        // The second frame is one row shorter and starts one row lower, so the feet stay at y = 0
        // while the body and eye dip by 1.
        s.anim(s.frame(g1, -6, -14, eye, 2, -11), s.frame(g2, -6, -13, eye, 2, -10));
        s.anim(s.frame(b1, -8, -16, eye, 3, -12), s.frame(b2, -8, -15, eye, 3, -11));
        return s;
    }

    /** Slot 12: lambs (0) and the golden lamb (1). */
    static Spr lambs() {
        // Ovals (kind 2), white for animation 0 and gold for animation 1, with a shared leg strip.
        Spr s = new Spr(new int[] {0, 0xF8F8F0, 0xA0A098, 0xF0C830, 0x907010, 0x303030, 0x303030});
        int w = s.module(10, 8, 1, 2);
        int g = s.module(10, 8, 3, 2);
        int leg = s.module(6, 2, 5, 0);
        // The body bobs between -10 and -9 while the legs stay still.
        s.anim(s.frame(w, -5, -10, leg, -3, -2), s.frame(w, -5, -9, leg, -3, -2));
        s.anim(s.frame(g, -5, -10, leg, -3, -2), s.frame(g, -5, -9, leg, -3, -2));
        return s;
    }

    /** Slot 14: spring (0), coin (2), feather (3), moon orb (4); 1 is the pressed spring. */
    static Spr pickups() {
        // The two palettes differ only in entries 1 and 2, the spring colours; everything else is
        // shared.
        Spr s = new Spr(new int[] {0, 0xB0B0B8, 0x606068, 0xF0D040, 0x907010, 0xF0F0FF, 0x9090A0,
                0x60A0F0, 0x2050A0}, new int[] {0, 0xC0A8A0, 0x706058, 0xF0D040, 0x907010, 0xF0F0FF,
                0x9090A0, 0x60A0F0, 0x2050A0});
        // The pressed spring (animation 1) is half as tall but still ends at y = 0, so it sinks
        // rather than floats.
        s.single(12, 8, 1, 0, -6, -8);
        s.single(12, 4, 1, 0, -6, -4);
        // The coin's second frame is narrower (4 instead of 6 pixels), re-centred with dx -2.
        s.anim(s.frame(s.module(6, 6, 3, 2), -3, -8), s.frame(s.module(4, 6, 3, 2), -2, -8));
        s.single(4, 8, 5, 0, -2, -10);
        s.single(8, 8, 7, 2, -4, -10);
        return s;
    }

    /** Slot 18: a vine; its points make the tiles it covers climbable. */
    static Spr vine() {
        Spr s = new Spr(new int[] {0, 0x30A040, 0x105020});
        // The 40-pixel stem rises from the anchor. Its five points lie at the centre of each of
        // the five 8-pixel tiles it covers: y -4, -12, -20, -28, -36.
        s.anim(s.frame(new int[] {s.module(6, 40, 1, 0), -3, -40}, 0, -4, 0, -12, 0, -20, 0, -28, 0, -36));
        return s;
    }

    /** Slot 19: thorns; their points make the tiles they cover hurt. */
    static Spr thorns() {
        Spr s = new Spr(new int[] {0, 0xA06040, 0x503020}, new int[] {0, 0x8060A0, 0x403050});
        // The 16-pixel-wide strip starts 4 pixels left of the anchor; its two points are one per
        // covered tile, 8 pixels apart, at mid-tile height.
        s.anim(s.frame(new int[] {s.module(16, 8, 1, 3), -4, -8}, 0, -4, 8, -4));
        return s;
    }

    /** Slot 23: gate (0), doorway (1), sign (2), flag down (3) and up (4). */
    static Spr doors() {
        Spr s = new Spr(new int[] {0, 0x906030, 0x402810, 0x101018, 0x505060, 0xD0B070, 0x806020,
                0xE03030, 0x801818});
        // Animation 0 is a 24-pixel gate standing on the anchor.
        s.single(8, 24, 1, 0, -4, -24);
        // The doorway: a dark 16 x 24 opening with a 20-pixel lintel above it that overhangs by 2
        // pixels on each side.
        s.anim(s.frame(s.module(16, 24, 3, 0), -8, -24, s.module(20, 4, 1, 0), -10, -28));
        s.anim(s.frame(s.module(12, 8, 5, 0), -6, -16, s.module(2, 8, 1, 0), -1, -8));
        // Both flag frames share this pole; only the cloth's colour and height change (row -8 for
        // down, -24 for up).
        int pole = s.module(2, 24, 1, 0);
        s.anim(s.frame(pole, 0, -24, s.module(8, 6, 3, 0), 2, -8));
        s.anim(s.frame(pole, 0, -24, s.module(8, 6, 7, 0), 2, -24));
        return s;
    }

    /** Slot 25: plank (0) and belt (1). */
    static Spr planks() {
        Spr s = new Spr(new int[] {0, 0xA07040, 0x503818, 0x505058, 0x202028, 0x505058});
        // The plank is anchored at its top left (0, 0), unlike most sprites here, which hang above
        // their anchor.
        s.single(24, 6, 1, 0, 0, 0);
        // Kind 0 adds a border of c + 1, so colour 3 gives a 4 border and colour 4 a 5 border;
        // because entry 5 repeats entry 3, the two frames swap their body and border colours.
        s.anim(s.frame(s.module(24, 8, 3, 0), 0, 0), s.frame(s.module(24, 8, 4, 0), 0, 0));
        return s;
    }

    /** Slot 27: the imps a spawner sends. */
    static Spr imp() {
        Spr s = new Spr(new int[] {0, 0xE06020, 0x803010});
        // Two-frame bob, one row shorter in the second frame with the bottom kept at y = 0.
        s.anim(s.frame(s.module(10, 10, 1, 0), -5, -10), s.frame(s.module(10, 9, 1, 0), -5, -9));
        return s;
    }

    /** Slot 33: thorn bush (0), log (1), spikes in (2) and out (3), barrier (4). */
    static Spr hazards() {
        Spr s = new Spr(new int[] {0, 0xA06040, 0x503020, 0x806030, 0x402810, 0xC0C0C8, 0x606068,
                0xB08050, 0x584028});
        // Animations: 0 spiked bush, 1 round log, 2 and 3 the retracted and extended spikes, 4 the
        // 24-high barrier. The spikes and barrier are anchored at their left edge.
        s.single(12, 8, 1, 3, -6, -8);
        s.single(12, 12, 3, 2, -6, -12);
        s.single(16, 2, 5, 0, 0, -2);
        s.single(16, 8, 5, 3, 0, -8);
        s.single(8, 24, 7, 0, 0, -24);
        return s;
    }

    /** Slot 34: Milo the monkey (0) and bats (1). */
    static Spr npcs() {
        Spr s = new Spr(new int[] {0, 0x906040, 0x483018, 0x503060, 0x281830});
        // Animation 0 is a standing figure; animation 1 has two frames, 12 and 8 pixels wide, for
        // wing beats.
        s.single(10, 12, 1, 0, -5, -12);
        s.anim(s.frame(s.module(12, 6, 3, 0), -6, -8), s.frame(s.module(8, 6, 3, 0), -4, -8));
        return s;
    }

    /**
     * Slot 36: key-hint bubble (0), scroll arrows (10-13), scroll bar (14, 15), lock (19), lamb icon
     * (24), dialog pointer (26-28), option arrows (29-32) and scroll bar ends (34, 35); the
     * animations between are the bubble again.
     */
    static Spr icons() {
        Spr s = new Spr(new int[] {0, 0xF0F0F0, 0x606870, 0xF0D040, 0x907010, 0x303848, 0x181C28,
                0xF8F8F0, 0xA0A098});
        // Built first, so the bubble is frame 0; every frame made later has an index above 0.
        int bubble = s.frame(s.module(11, 11, 1, 2), -5, -5);
        // Maps an animation number to its dedicated frame; entries left at 0 mean "use the
        // bubble".
        int[] at = new int[36];
        at[10] = s.frame(s.module(9, 5, 1, 0), -4, -5);
        at[11] = s.frame(s.module(9, 5, 3, 0), -4, -5);
        at[12] = s.frame(s.module(9, 5, 1, 0), -4, -5);
        at[13] = s.frame(s.module(9, 5, 3, 0), -4, -5);
        at[14] = s.frame(s.module(5, 6, 5, 0), -2, -3);
        at[15] = s.frame(s.module(5, 10, 1, 0), -2, -5);
        at[19] = s.frame(s.module(7, 8, 3, 0), 0, -4);
        at[26] = s.frame(s.module(3, 3, 1, 0), -1, -1);
        at[27] = s.frame(s.module(4, 4, 1, 0), -2, -2);
        at[28] = s.frame(s.module(5, 5, 1, 0), -2, -2);
        at[29] = s.frame(s.module(5, 7, 1, 0), 0, -3);
        at[30] = s.frame(s.module(5, 7, 3, 0), 0, -3);
        at[31] = s.frame(s.module(5, 7, 1, 0), 0, -3);
        at[32] = s.frame(s.module(5, 7, 3, 0), 0, -3);
        at[34] = s.frame(s.module(5, 4, 1, 0), -2, -2);
        at[35] = s.frame(s.module(5, 4, 1, 0), -2, -2);
        int lamb = s.module(8, 6, 7, 2);
        // Always 36 animations, so the numbers in the comment address them directly. Number 24 is
        // a four-frame lamb bob (-13, -14, -13, -12).
        for (int a = 0; a < 36; a++) {
            if (a == 24) {
                s.anim(s.frame(lamb, -4, -13), s.frame(lamb, -4, -14), s.frame(lamb, -4, -13),
                        s.frame(lamb, -4, -12));
            } else {
                // at[a] > 0 works as "has its own frame" only because the bubble took frame 0: a =
                // 10 uses at[10], a = 16 falls back to the bubble.
                s.anim(a > 0 && at[a] > 0 ? at[a] : bubble);
            }
        }
        return s;
    }

    /** Slot 43: the speech bubble over whoever talks. */
    static Spr bubble() {
        Spr s = new Spr(new int[] {0, 0xF0F0F0, 0x606870});
        // A 14 x 9 oval sitting on its anchor, centred horizontally.
        s.single(14, 9, 1, 2, -7, -9);
        return s;
    }

    /**
     * t0: three tile sets (village, caves, castle) of the same 8 x 8 tiles, each in two palettes.
     * Tiles: 0 sky, 1 earth, 2 grass, 3 plank, 4 ladder, 5 spikes, 6 stone, 7 back wall, 8 water,
     * 9 mist, 10 mud, 11 pool.
     */
    static void writeTiles() throws IOException {
        // Three sets of two 16-colour palettes, one row per palette; tiles use indices 0 to 14.
        int[][][] sets = {
            {{0x101830, 0x604028, 0x402818, 0x40A040, 0x206020, 0xA07040, 0x503818, 0x806030, 0xC0C0C8,
                    0x707078, 0x303038, 0x203860, 0x603070, 0x504020, 0x30A060, 0x000000},
             {0x080C18, 0x503420, 0x302010, 0x307830, 0x184818, 0x805830, 0x402810, 0x604820, 0xA0A0A8,
                    0x585860, 0x202028, 0x182848, 0x482458, 0x403018, 0x208048, 0x000000}},
            {{0x080810, 0x404048, 0x282830, 0x506070, 0x303840, 0x806848, 0x403020, 0x705838, 0xC0C0C8,
                    0x606068, 0x181820, 0x2050A0, 0x603070, 0x504020, 0x30A060, 0x000000},
             {0x000008, 0x303038, 0x181820, 0x405060, 0x202830, 0x604830, 0x302010, 0x584028, 0xA0A0A8,
                    0x484850, 0x101018, 0x184080, 0x482458, 0x403018, 0x208048, 0x000000}},
            {{0x181020, 0x585060, 0x383040, 0x707880, 0x404850, 0x906848, 0x483020, 0x806040, 0xC8C8D0,
                    0x686070, 0x282030, 0x203860, 0x603070, 0x504020, 0x30A060, 0x000000},
             {0x100818, 0x484050, 0x282030, 0x586068, 0x303840, 0x705030, 0x382010, 0x684830, 0xA8A8B0,
                    0x504858, 0x181020, 0x182848, 0x482458, 0x403018, 0x208048, 0x000000}}};
        // Twelve 8 x 8 tiles, all built in one pass over the pixel positions.
        int[][][] tiles = new int[12][8][8];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // A sparse speckle: true where 3x + 5y is a multiple of 7, e.g. (0, 0) and (3, 1).
                boolean dot = ((x * 3 + y * 5) % 7) == 0;
                tiles[0][y][x] = 0;
                tiles[1][y][x] = dot ? 2 : 1;
                // Grass: rows 0 and 1 in colour 3, row 2 in colour 4, then the earth pattern.
                tiles[2][y][x] = y < 3 ? (y == 2 ? 4 : 3) : dot ? 2 : 1;
                // A plank is three rows thick (5 on top, 6 below) over sky colour 0.
                tiles[3][y][x] = y < 3 ? (y == 2 ? 6 : 5) : 0;
                // Ladder rails in columns 1 and 6 and rungs in rows 1 and 5.
                tiles[4][y][x] = x == 1 || x == 6 || y % 4 == 1 ? 7 : 0;
                // Spikes repeat every 4 columns: heights 1, 4, 4, 1 give colour 8 from rows 7, 4,
                // 4 and 7 down.
                tiles[5][y][x] = y >= 7 - (x % 4 < 2 ? x % 4 : 3 - x % 4) * 3 ? 8 : 0;
                // Stone: colour 8 with mortar 9 on the bottom row, and a vertical joint at column
                // 7 in the upper half and column 3 in the lower half, which offsets the bricks.
                tiles[6][y][x] = y == 7 || x == (y < 4 ? 7 : 3) ? 9 : 8;
                // Back wall: the same joint pattern as stone, but in colour 10 over sky.
                tiles[7][y][x] = y == 7 || x == (y < 4 ? 7 : 3) ? 10 : 0;
                tiles[8][y][x] = y == 0 ? 8 : 11;
                // Mist is a checkerboard of colour 12 over sky.
                tiles[9][y][x] = ((x + y) & 1) == 0 ? 12 : 0;
                tiles[10][y][x] = dot ? 1 : 13;
                tiles[11][y][x] = y == 0 ? 3 : 14;
            }
        }
        List<byte[]> res = new ArrayList<byte[]>();
        for (int[][] pals : sets) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // The tile sets are written without tRNS, so index 0 is an opaque colour here.
            byte[] first = DataGen.palette(pals[0], false);
            b.write(pals.length);
            DataGen.le16(b, first.length);
            for (int[] p : pals) {
                byte[] piece = DataGen.palette(p, false);
                b.write(piece, 0, piece.length);
            }
            // All tiles share one 8 x 8 header, so only the pixel data differs per tile.
            byte[] h = DataGen.header(8, 8);
            b.write(h, 0, h.length);
            b.write(DataGen.IEND, 0, DataGen.IEND.length);
            // Unlike picture, this writes the tile count and then one size-prefixed IDAT chunk per
            // tile, in tile id order.
            b.write(tiles.length);
            for (int[][] t : tiles) {
                byte[] data = DataGen.idat(t);
                DataGen.le16(b, data.length);
                b.write(data, 0, data.length);
            }
            res.add(b.toByteArray());
        }
        DataGen.writeBlock("t0", res);
    }
}

/**
 * One level being built: its map (drawn with the commands below in the characters of LEGEND), its
 * object records in loadLevel(boolean)'s layout and its scripts in Unit.loadLevels's. Columns and
 * rows are tiles; an object's row is the floor it stands on (its anchor's y), a region's the top.
 */
class Lvl {

    /** Map characters by tile id: sky, earth, grass, plank, ladder, spikes, stone, back wall, water, mist, mud, pool. */
    static final String LEGEND = " #=-H^Bb~%mo";

    /** Collision value by tile id (type in bits 5-7, bit 0 set when not empty). */
    static final int[] COLLISION = {0, 33, 33, 65, 97, 161, 33, 0, 0, 0, 0, 0};

    /**
     * Indexed [row][column]; each cell holds a LEGEND character that mapBytes turns into its tile
     * id.
     */
    final char[][] map;

    /**
     * Written into the map header; the tile set index into t0.
     */
    final int tileset;

    /**
     * Written into the map header; chooses between the set's two palettes.
     */
    final int palette;

    /**
     * Object records in call order; count tracks how many there are.
     */
    final ByteArrayOutputStream records = new ByteArrayOutputStream();

    /**
     * Script records in call order; scriptCount tracks how many there are.
     */
    final ByteArrayOutputStream scripts = new ByteArrayOutputStream();

    /**
     * Number of records, written as one byte by objectBytes; timed and type 111 records count here
     * too.
     */
    int count;

    /**
     * Number of script records, also written as one byte.
     */
    int scriptCount;

    /**
     * The last id given out. Ids start at 1 and follow call order, and scripts and exits refer to
     * them; type 203 objects and type 111 regions get none.
     */
    int ids;

    Lvl(int cols, int rows, int tileset, int palette) {
        // Starts as all sky, so only drawn cells differ.
        map = new char[rows][cols];
        for (char[] r : map) {
            java.util.Arrays.fill(r, ' ');
        }
        this.tileset = tileset;
        this.palette = palette;
    }

    /**
     * Both row and column ranges are inclusive, so fill(25, 25, 30, 32, c) sets three cells.
     */
    void fill(int r0, int r1, int c0, int c1, char ch) {
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                map[r][c] = ch;
            }
        }
    }

    /** Grass on row top and earth below it, from column c0 to c1. */
    void ground(int c0, int c1, int top) {
        // The earth below the grass runs to the last row, leaving no gap under the ground.
        fill(top, top, c0, c1, '=');
        fill(top + 1, map.length - 1, c0, c1, '#');
    }

    /**
     * Record start: type byte, then x and y as le16. 4 is added to y, so an object at row 22
     * column 3 gets x 28 and y 180.
     */
    private void head(int type, int x, int y) {
        count++;
        records.write(type);
        DataGen.le16(records, x);
        DataGen.le16(records, y + 4);
    }

    /** An object outside 98-120: type, subtype, sprite slot, draw order and its own bytes. */
    int obj(int type, int col, int row, int sub, int slot, int order, int... bytes) {
        // x is the centre of the column (col * 8 + 4); then subtype, sprite slot, a 0 byte and
        // draw order, followed by the type's own bytes.
        head(type, col * 8 + 4, row * 8);
        records.write(sub);
        records.write(slot);
        records.write(0);
        records.write(order);
        for (int b : bytes) {
            records.write(b);
        }
        // Type 203 records get id 0 and leave the counter unchanged, so the next object's id is
        // not shifted.
        return type == 203 ? 0 : ++ids;
    }

    /** A region (types 98-120) from its top left tile, w x h pixels, and its own bytes. */
    int region(int type, int col, int row, int w, int h, int... bytes) {
        // Regions keep their top-left pixel (no + 4 on x) and store their width and height as
        // single bytes, so each is at most 255 pixels.
        head(type, col * 8, row * 8);
        records.write(w);
        records.write(h);
        for (int b : bytes) {
            records.write(b);
        }
        // Type 111 regions get id 0 and leave the counter unchanged.
        return type == 111 ? 0 : ++ids;
    }

    /**
     * Type 117: from its column on, hero and camera stay on columns c0 to c1 (to the last pixel of
     * c1) until its goblins are beaten.
     */
    int arena(int col, int row, int c0, int c1) {
        head(117, col * 8, row * 8);
        // Twelve bytes with the left and right pixel bounds at bytes 5 to 8. For columns 56 to 79
        // the bounds are 448 and 639, stored as 192, 1 and 127, 2.
        int[] bytes = {0, 0, 0, 0, 0, lo(c0 * 8), hi(c0 * 8), lo(c1 * 8 + 7), hi(c1 * 8 + 7), 0, 0, 0};
        for (int b : bytes) {
            records.write(b);
        }
        return ++ids;
    }

    /**
     * Low byte of a little-endian 16-bit pair.
     */
    static int lo(int v) {
        return v & 255;
    }

    /**
     * High byte of a little-endian 16-bit pair.
     */
    static int hi(int v) {
        return (v >> 8) & 255;
    }

    int hero(int col, int row) {
        // Type 0 at draw order 10. As the first id-taking object in every level, the hero gets id
        // 1.
        return obj(0, col, row, 0, 0, 10, 0, 0);
    }

    /** A lamb: patrol mode (speed), range in tiles, wait and flight in seconds, heal bonus, facing. */
    int lamb(int col, int row, int mode, int range, int wait, int flee, int bonus, int left) {
        // The bonus is split into two bytes; three zero bytes sit between flee and bonus.
        return obj(50, col, row, 0, 12, 8, mode, range, wait, flee, 0, 0, 0, lo(bonus), hi(bonus), left);
    }

    int goblin(int col, int row) {
        return obj(11, col, row, 0, 11, 9, new int[0]);
    }

    int beast(int col, int row, int mode, int kind, int energy) {
        return obj(31, col, row, 0, 11, 9, mode, kind, energy);
    }

    int bat(int col, int row) {
        return obj(253, col, row, 0, 34, 11, new int[0]);
    }

    int gate(int col, int row, int lambs) {
        // The number of lambs needed is stored in the subtype byte.
        return obj(12, col, row, lambs, 23, 5, new int[0]);
    }

    /** kind 0 ends the level; kind 1 moves the hero to unit target, on key in mode 1. */
    int exit(int col, int row, int kind, int target, int mode, int key) {
        // target is a 16-bit object id; mode and key follow the kind in the record.
        return obj(121, col, row, 0, 23, 4, 0, key, kind, lo(target), hi(target), mode);
    }

    int sign(int col, int row, int script) {
        // The script index is stored in the subtype byte.
        return obj(128, col, row, script, 23, 4, new int[0]);
    }

    int flag(int col, int row) {
        return obj(201, col, row, 0, 23, 4, new int[0]);
    }

    int thornBush(int col, int row, int damage) {
        return obj(25, col, row, 0, 33, 6, damage);
    }

    int spring(int col, int row, int range, int effect, int strength) {
        return obj(250, col, row, 0, 14, 6, range, effect, strength);
    }

    int coin(int col, int row) {
        return obj(251, col, row, 0, 14, 7, new int[0]);
    }

    int feather(int col, int row, int range, int speed, int power) {
        return obj(252, col, row, 0, 14, 7, range, speed, power);
    }

    int orb(int col, int row) {
        return obj(60, col, row, 0, 14, 7, new int[0]);
    }

    int monkey(int col, int row, int script, int left) {
        return obj(51, col, row, script, 34, 9, left);
    }

    int vine(int col, int row) {
        return obj(1, col, row, 0, 18, 2, new int[0]);
    }

    int thorns(int col, int row) {
        return obj(2, col, row, 0, 19, 2, new int[0]);
    }

    /** behaviour 1 falls delay ticks after being stood on; 2 moves travel pixels along axis (0 x, 1 y). */
    int plank(int col, int row, int axis, int travel, int delay, int behaviour, int speed) {
        // speed is stored in the subtype byte and travel as 16 bits; the other parameters follow
        // as single bytes.
        return obj(122, col, row, speed, 25, 3, axis, lo(travel), hi(travel), delay, behaviour);
    }

    int belt(int col, int row, int speed, int width, int left) {
        return obj(126, col, row, 0, 25, 3, speed, width, left);
    }

    int log(int col, int row, int travel, int speed, int damage) {
        // The leading 1 is fixed for every log, before its travel, speed and damage.
        return obj(123, col, row, 0, 33, 6, 1, lo(travel), hi(travel), speed, damage);
    }

    /** Spikes out for cooldown ticks every period * 6 ticks, or a barrier (behaviour 8). */
    int trap(int col, int row, int listed, int behaviour, int period, int cooldown) {
        return obj(125, col, row, 0, 33, 6, listed, behaviour, period, cooldown);
    }

    void timed() {
        // Placed at column 0, row 0 with slot 36; it takes no id.
        obj(203, 0, 0, 0, 36, 0, 0, 0);
    }

    /** Script: flags (1 letterbox, 2 repeats), owner unit (1000 none), camera point (-1 none), hold ticks, pages. */
    void script(int flags, int owner, int x, int y, int hold, int... pages) {
        // Record: flags byte, owner, x and y as le16 (-1 becomes FF FF), hold byte, page count
        // byte, then each page id as one byte.
        scriptCount++;
        scripts.write(flags);
        DataGen.le16(scripts, owner);
        DataGen.le16(scripts, x);
        DataGen.le16(scripts, y);
        scripts.write(hold);
        scripts.write(pages.length);
        for (int p : pages) {
            scripts.write(p);
        }
    }

    /** The map resource: 4 bytes, the header (tile set, 0, palette, frame delay), size, then tiles. */
    byte[] mapBytes() {
        // Header: four zero bytes, then 4, the tile set, 0, the palette and three zero bytes, then
        // columns, rows and a zero as le16, then one tile id per cell, row by row. An 80 x 26 map
        // adds 2080 tile bytes.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataGen.le32(b, 0);
        b.write(4);
        b.write(tileset);
        b.write(0);
        b.write(palette);
        b.write(0);
        b.write(0);
        b.write(0);
        DataGen.le16(b, map[0].length);
        DataGen.le16(b, map.length);
        DataGen.le16(b, 0);
        for (char[] r : map) {
            for (char c : r) {
                // The index of the character in LEGEND is the tile id, so '=' becomes 2.
                b.write(LEGEND.indexOf(c));
            }
        }
        return b.toByteArray();
    }

    /**
     * Four zero bytes then the 12 collision values. The bytes are identical for every level.
     */
    static byte[] collisionBytes() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataGen.le32(b, 0);
        for (int v : COLLISION) {
            b.write(v);
        }
        return b.toByteArray();
    }

    /** The object resource: 4 bytes, the map's repeat factor, the records, then the scripts. */
    byte[] objectBytes() {
        // Four zero bytes, le16 1, record count byte, records, script count byte, scripts, in the
        // order they were added.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataGen.le32(b, 0);
        DataGen.le16(b, 1);
        b.write(count);
        byte[] r = records.toByteArray();
        b.write(r, 0, r.length);
        b.write(scriptCount);
        byte[] s = scripts.toByteArray();
        b.write(s, 0, s.length);
        return b.toByteArray();
    }
}

/**
 * The seven levels. Table "l": l0 to l6 hold the maps of levels 0 to 6; l7 holds their collision
 * tables (resources 7-13) and their objects (14-20), as sectionBytes maps them.
 */
class Levels {

    /**
     * Each level is fully built before any of its bytes are taken.
     */
    static void write() throws IOException {
        Lvl[] levels = {villageEdge(), darkForest(), oldMill(), monkeyGrove(), floodedCaves(), ruinedCastle(),
            moonTower()};
        List<byte[]> rest = new ArrayList<byte[]>();
        // l0 to l6 each contain one resource, the level's map; collision tables are collected for
        // l7.
        for (int k = 0; k < levels.length; k++) {
            List<byte[]> one = new ArrayList<byte[]>();
            one.add(levels[k].mapBytes());
            DataGen.writeBlock("l" + k, one);
            rest.add(Lvl.collisionBytes());
        }
        // In l7 the seven collision tables come first, one per level in order, followed by the
        // seven object resources in the same order.
        for (Lvl l : levels) {
            rest.add(l.objectBytes());
        }
        DataGen.writeBlock("l7", rest);
    }

    /** Lambs, a spring to a ledge, coins, a goblin, thorns, a pit and the gate for three lambs. */
    static Lvl villageEdge() {
        // 80 x 26 tiles, tile set 0, palette 0; the ground is two stretches on row 22.
        Lvl l = new Lvl(80, 26, 0, 0);
        l.ground(0, 29, 22);
        l.ground(33, 79, 22);
        // Columns 30 to 32 have no ground; the pit gets spikes on its bottom row.
        l.fill(25, 25, 30, 32, '^');
        l.fill(15, 15, 10, 18, '-');
        l.fill(18, 18, 29, 33, '-');
        l.fill(19, 19, 40, 46, '-');
        l.fill(20, 21, 52, 53, 'B');
        l.hero(3, 22);
        // The sign's id is 2 (the hero took 1), and the third script names it as owner.
        int sign = l.sign(8, 22, 2);
        l.spring(13, 22, 0, 0, 17);
        l.lamb(14, 15, 0, 0, 0, 0, 0, 0);
        l.orb(16, 15);
        l.coin(22, 22);
        l.coin(23, 22);
        l.coin(24, 22);
        l.vine(28, 22);
        l.lamb(31, 18, 1, 2, 1, 0, 0, 0);
        l.flag(36, 22);
        l.lamb(42, 19, 2, 3, 1, 2, 10, 0);
        l.thornBush(48, 22, 20);
        l.goblin(57, 22);
        l.feather(62, 19, 4, 1, 2);
        l.lamb(66, 22, 3, 4, 1, 0, 0, 1);
        l.gate(72, 22, 3);
        l.exit(77, 22, 0, 0, 0, 1);
        // This region covers exactly the pit: 24 pixels from column 30 is columns 30 to 32, and 24
        // pixels from row 23 is rows 23 to 25.
        l.region(99, 30, 23, 24, 24);
        l.region(102, 1, 14, 24, 64, 0);
        l.region(102, 34, 10, 16, 96, 1);
        l.region(118, 10, 10, 80, 40);
        // The intro script: letterbox flag, no owner, camera at x 576 (column 72, the gate), held
        // 8 ticks, page 103.
        l.script(1, 1000, 72 * 8, 150, 8, 103);
        l.script(0, 1000, -1, -1, 1, 104);
        l.script(0, sign, -1, -1, 1, 105);
        return l;
    }

    /** Vines, thorns, a pit, the goblins' arena with a shadow beast, and the windy gorge. */
    static Lvl darkForest() {
        Lvl l = new Lvl(96, 26, 0, 1);
        l.ground(0, 40, 22);
        l.ground(44, 95, 22);
        l.fill(25, 25, 41, 43, '~');
        l.fill(18, 18, 18, 26, '-');
        l.fill(19, 19, 30, 36, '-');
        l.fill(20, 21, 88, 88, 'B');
        l.hero(2, 22);
        l.vine(17, 22);
        l.lamb(22, 18, 0, 0, 0, 0, 0, 0);
        l.lamb(33, 19, 1, 3, 1, 0, 0, 0);
        l.thorns(50, 22);
        l.flag(54, 22);
        // Hero and camera are limited to columns 56 to 79 from column 60 on; the goblins and the
        // beast placed next are inside that span.
        l.arena(60, 14, 56, 79);
        l.goblin(64, 22);
        l.goblin(68, 22);
        l.beast(71, 22, 1, 3, 3);
        l.goblin(74, 22);
        l.lamb(78, 22, 2, 0, 0, 0, 0, 0);
        // 56 x 64 pixels from column 82, row 14: columns 82 to 88 and rows 14 to 21, ending at the
        // 'B' column.
        l.region(109, 82, 14, 56, 64, 0xFE);
        int sign = l.sign(84, 22, 2);
        l.exit(93, 22, 0, 0, 0, 1);
        // Covers the pit at columns 41 to 43.
        l.region(99, 41, 23, 24, 24);
        l.region(102, 1, 14, 24, 64, 0);
        l.region(102, 56, 14, 16, 64, 1);
        l.script(1, 1000, 17 * 8, 120, 8, 106);
        l.script(1, 1000, 70 * 8, 150, 8, 107);
        l.script(0, sign, -1, -1, 1, 108);
        return l;
    }

    /** A belt across a gap, falling planks up to a ledge, a moving plank, a log and a watch trigger. */
    static Lvl oldMill() {
        // Three stretches of ground leave gaps at columns 25 to 26 and 51 to 55; regions of type
        // 99 below cover both gaps.
        Lvl l = new Lvl(96, 26, 2, 0);
        l.ground(0, 24, 22);
        l.ground(27, 50, 22);
        l.ground(56, 95, 22);
        l.fill(14, 14, 40, 46, '-');
        l.fill(20, 21, 80, 81, 'B');
        l.hero(2, 22);
        l.lamb(12, 22, 2, 4, 1, 0, 0, 0);
        l.belt(24, 22, 2, 3, 0);
        int sign = l.sign(30, 22, 2);
        // Two planks of behaviour 1 with delays 1 and 2 form steps up towards the row 14 ledge.
        l.plank(33, 18, 0, 0, 1, 1, 0);
        l.plank(37, 16, 0, 0, 2, 1, 0);
        l.lamb(43, 14, 0, 0, 0, 0, 0, 0);
        // Behaviour 2 on axis 0 with travel 16 and speed 2; it stands at column 51, the start of
        // the second gap.
        l.plank(51, 22, 0, 16, 0, 2, 2);
        l.log(60, 22, 32, 2, 20);
        l.belt(66, 22, 3, 3, 1);
        l.lamb(74, 22, 1, 3, 1, 0, 0, 0);
        // With the ids counted in order (hero 1 up to this beast 12), the region below gets the
        // byte 12.
        int beast = l.beast(88, 22, 0, 0, 2);
        l.region(106, 56, 12, 16, 80, beast);
        l.exit(93, 22, 0, 0, 0, 1);
        // 16 pixels from column 25 cover the first gap; 40 pixels from column 51 cover the second.
        l.region(99, 25, 23, 16, 24);
        l.region(99, 51, 23, 40, 24);
        l.region(102, 1, 14, 24, 64, 0);
        l.region(102, 58, 14, 16, 64, 1);
        l.script(1, 1000, 45 * 8, 100, 6, 109);
        l.script(0, 1000, -1, -1, 1, 110);
        l.script(0, sign, -1, -1, 1, 111);
        return l;
    }

    /** Milo the monkey, a barrier only the wolf breaks, spikes on the floor and spike traps. */
    static Lvl monkeyGrove() {
        Lvl l = new Lvl(96, 26, 0, 0);
        l.ground(0, 95, 22);
        l.fill(18, 18, 12, 20, '-');
        l.fill(15, 15, 22, 28, '-');
        l.fill(21, 21, 44, 46, '^');
        l.hero(2, 22);
        l.lamb(16, 18, 0, 0, 0, 0, 0, 0);
        l.lamb(25, 15, 0, 0, 0, 0, 0, 0);
        // The hero takes id 1 and the lambs 2 and 3, so the monkey is id 4, the owner of script 1,
        // its dialogue.
        l.monkey(34, 22, 1, 1);
        l.orb(40, 22);
        int sign = l.sign(50, 22, 2);
        // Behaviour 8, with period and cooldown 0.
        l.trap(56, 22, 1, 8, 0, 0);
        l.region(118, 38, 12, 144, 80);
        l.flag(60, 22);
        // Two traps of behaviour 0 with periods 2 and 3 and cooldown 6 each.
        l.trap(66, 22, 0, 0, 2, 6);
        l.trap(70, 22, 0, 0, 3, 6);
        l.region(115, 76, 12, 16, 80, 3);
        l.lamb(82, 22, 2, 4, 1, 0, 0, 0);
        l.exit(93, 22, 0, 0, 0, 1);
        l.region(102, 1, 14, 24, 64, 0);
        l.script(1, 1000, 34 * 8, 150, 8, 112);
        // The literal 4 is the monkey's id counted above; adding an id-taking object before it
        // would shift it.
        l.script(0, 4, -1, -1, 1, 114);
        l.script(0, sign, -1, -1, 1, 113);
        return l;
    }

    /** Timed: markers that give more time, mud, mist, a healing pool and a golden lamb. */
    static Lvl floodedCaves() {
        Lvl l = new Lvl(100, 26, 1, 0);
        l.ground(0, 99, 22);
        // The top four rows become back wall, which has no collision.
        l.fill(0, 3, 0, 99, 'B');
        // Each pit is cut by clearing rows 22 to 25 and then filling the bottom row with water.
        l.fill(22, 25, 26, 28, ' ');
        l.fill(25, 25, 26, 28, '~');
        l.fill(22, 25, 58, 60, ' ');
        l.fill(25, 25, 58, 60, '~');
        l.fill(21, 21, 40, 44, 'm');
        l.fill(18, 21, 48, 52, '%');
        l.fill(21, 21, 70, 73, 'o');
        // Added first but takes no id, so the hero still gets id 1.
        l.timed();
        l.hero(2, 22);
        l.lamb(20, 22, 5, 4, 2, 2, 0, 0);
        l.region(100, 30, 10, 8, 96);
        int pool = l.sign(34, 22, 2);
        int mud = l.sign(38, 22, 4);
        // 40 x 32 pixels from column 40, row 18 cover columns 40 to 44 and rows 18 to 21, around
        // the mud tiles.
        l.region(119, 40, 18, 40, 32);
        int mist = l.sign(46, 22, 3);
        // Covers columns 48 to 52 and rows 14 to 21, which include the mist tiles at rows 18 to
        // 21.
        l.region(120, 48, 14, 40, 64, 1);
        l.region(100, 62, 10, 8, 96);
        // Covers columns 70 to 73 and rows 18 to 21, which include the pool tiles on row 21.
        l.region(108, 70, 18, 32, 32);
        l.lamb(80, 22, 3, 4, 1, 0, 0, 0);
        l.lamb(88, 22, 1, 2, 1, 0, 0, 0);
        l.exit(96, 22, 0, 0, 0, 1);
        l.region(99, 26, 23, 24, 24);
        l.region(99, 58, 23, 24, 24);
        // Three type 111 regions take no ids.
        l.region(111, 10, 10, 8, 8);
        l.region(111, 50, 10, 8, 8);
        l.region(111, 90, 10, 8, 8);
        l.region(102, 1, 14, 24, 64, 0);
        l.region(102, 24, 14, 16, 64, 1);
        l.script(1, 1000, 96 * 8, 150, 6, 127);
        l.script(0, 1000, -1, -1, 1, 128);
        l.script(0, pool, -1, -1, 1, 129);
        l.script(0, mist, -1, -1, 1, 130);
        l.script(0, mud, -1, -1, 1, 131);
        return l;
    }

    /** Bats, rolling logs, doorways between the wings, and a shadow beast that calls imps. */
    static Lvl ruinedCastle() {
        // A 2-column back-wall pillar at columns 48 to 49 separates the two wings.
        Lvl l = new Lvl(100, 26, 2, 1);
        l.ground(0, 99, 22);
        l.fill(0, 1, 0, 99, 'B');
        l.fill(8, 21, 48, 49, 'B');
        l.fill(18, 18, 20, 28, '-');
        l.hero(2, 22);
        l.bat(24, 16);
        l.lamb(24, 18, 0, 0, 0, 0, 0, 0);
        int logSign = l.sign(28, 22, 3);
        l.log(32, 22, 40, 3, 25);
        int sign = l.sign(42, 22, 1);
        // The target is evaluated before this exit takes its id: the exit becomes ids + 1 and its
        // target ids + 2, which is the id of the next exit.
        int west = l.exit(45, 22, 1, l.ids + 2, 1, 2);
        // The exits point at each other: west (id 7) targets 8 and east (id 8) targets 7.
        int east = l.exit(53, 22, 1, west, 1, 2);
        l.flag(56, 22);
        l.bat(62, 18);
        int beast = l.beast(70, 22, 1, 3, 4);
        // The beast's id (11 by the count above) goes into the first two bytes.
        l.region(116, 66, 14, 64, 64, lo(beast), hi(beast), 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        l.lamb(78, 22, 2, 3, 1, 0, 0, 0);
        l.bat(80, 16);
        l.log(86, 22, 24, 2, 25);
        l.lamb(91, 22, 1, 2, 1, 0, 0, 0);
        l.exit(96, 22, 0, 0, 0, 1);
        l.region(102, 1, 14, 24, 64, 0);
        l.region(102, 62, 14, 16, 64, 2);
        l.script(1, 1000, 20 * 8, 140, 6, 132);
        l.script(0, sign, -1, -1, 1, 134);
        l.script(1, 1000, 70 * 8, 150, 8, 133);
        l.script(0, logSign, -1, -1, 1, 135);
        // The checks that no object taking an id was put between the two exits, which the west
        // exit's target depends on.
        if (east != west + 1) {
            throw new IllegalStateException("the doorways must follow each other");
        }
        return l;
    }

    /** Springs from ledge to ledge, a moving spring, a ladder to the top, bats and feathers. */
    static Lvl moonTower() {
        // 60 x 40 tiles; ledges every six rows from 30 up to 6.
        Lvl l = new Lvl(60, 40, 2, 0);
        l.ground(0, 59, 36);
        // Columns 0 and 59 are back wall for the full height.
        l.fill(0, 39, 0, 0, 'B');
        l.fill(0, 39, 59, 59, 'B');
        l.fill(30, 30, 6, 22, '-');
        l.fill(24, 24, 14, 30, '-');
        l.fill(18, 18, 24, 40, '-');
        l.fill(12, 12, 34, 50, '-');
        l.fill(6, 6, 44, 57, '-');
        // Column 47, rows 5 to 11: a ladder that reaches from the row 12 ledge up to the top ledge
        // on row 6.
        l.fill(5, 11, 47, 47, 'H');
        l.hero(3, 36);
        int climb = l.sign(6, 36, 1);
        l.lamb(9, 36, 1, 3, 1, 0, 0, 0);
        l.spring(16, 36, 0, 0, 17);
        l.spring(19, 30, 2, 0, 17);
        l.feather(9, 28, 3, 1, 3);
        int up = l.sign(22, 30, 3);
        l.lamb(16, 24, 0, 0, 0, 0, 0, 0);
        l.spring(27, 24, 0, 0, 17);
        l.bat(20, 20);
        l.spring(37, 18, 0, 0, 17);
        int top = l.sign(38, 12, 2);
        l.lamb(42, 12, 2, 3, 1, 0, 0, 0);
        l.bat(40, 8);
        l.exit(54, 6, 0, 0, 0, 1);
        l.region(102, 1, 28, 24, 64, 0);
        l.region(102, 44, 0, 112, 40, 4);
        l.script(1, 1000, 30 * 8, 200, 8, 136);
        l.script(0, climb, -1, -1, 1, 137);
        l.script(0, top, -1, -1, 1, 138);
        l.script(0, up, -1, -1, 1, 139);
        // The last script has no owner and no camera point and shows page 140.
        l.script(1, 1000, -1, -1, 1, 140);
        return l;
    }

    /**
     * Delegates to Lvl's byte helpers so level builders can use the short names.
     */
    static int lo(int v) {
        return Lvl.lo(v);
    }

    static int hi(int v) {
        return Lvl.hi(v);
    }
}
