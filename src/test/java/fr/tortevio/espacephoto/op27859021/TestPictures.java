package fr.tortevio.espacephoto.op27859021;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Makes the pictures the picture jobs run on (JDK only): JPEGs with an EXIF block (date taken,
 * orientation, pixel dimensions as SHORT tags, interoperability dimensions, optional thumbnail) in
 * Intel or Motorola byte order, and PNGs.
 * <pre>java src/test/java/fr/tortevio/espacephoto/op27859021/TestPictures.java &lt;dir&gt;</pre>
 * writes two folders of samples for AppRun's -Dpictures.
 */
public final class TestPictures {

    private TestPictures() {
    }

    public static void main(String[] args) throws IOException {
        samples(new File(args[0]));
        System.out.println("pictures in " + args[0]);
    }

    /**
     * Holidays/beach.jpg (1200 x 800, Intel order), Holidays/tower.jpg (600 x 900 stored, turned by
     * its orientation, Motorola order), both with EXIF thumbnails, and Screens/shot.png (640 x 400).
     */
    public static File samples(File dir) throws IOException {
        jpeg(new File(dir, "Holidays/beach.jpg"), 1200, 800, new Color(30, 120, 200), true, 1, "2019:07:14 10:30:00", true);
        jpeg(new File(dir, "Holidays/tower.jpg"), 600, 900, new Color(200, 80, 40), false, 6, "2020:05:01 08:00:00", true);
        png(new File(dir, "Screens/shot.png"), 640, 400, new Color(40, 160, 80));
        return dir;
    }

    /** A picture split in two colours (left half, right half lighter), so turns and crops show. */
    static BufferedImage image(int width, int height, Color color) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.brighter().brighter());
        g.fillRect(width / 2, 0, width - width / 2, height / 3);
        g.dispose();
        return image;
    }

    public static void png(File file, int width, int height, Color color) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(image(width, height, color), "png", file);
    }

    /**
     * A JPEG whose EXIF block follows SOI: orientation (1 to 8), date taken ("yyyy:MM:dd HH:mm:ss"),
     * the pixel and interoperability dimensions, and a darker thumbnail (a JPEG of 320 x 240) if asked.
     */
    public static void jpeg(File file, int width, int height, Color color, boolean intel, int orientation,
                            String dateTaken, boolean thumbnail) throws IOException {
        final byte[] main = encode(image(width, height, color));
        // the thumbnail is darker than the picture, so a scaled thumbnail shows where it came from
        final byte[] thumb = thumbnail ? encode(image(320, 240, color.darker())) : null;
        final byte[] exif = exif(intel, orientation, dateTaken, width, height, thumb);
        file.getAbsoluteFile().getParentFile().mkdirs();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(main, 0, 2);
        out.write(0xFF);
        out.write(0xE1);
        out.write((exif.length + 2) >> 8);
        out.write((exif.length + 2) & 0xFF);
        out.write(exif);
        out.write(main, 2, main.length - 2);
        Files.write(file.toPath(), out.toByteArray());
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** "Exif\0\0" and a TIFF structure: IFD0, the Exif IFD, the interoperability IFD, IFD1. */
    private static byte[] exif(boolean intel, int orientation, String dateTaken, int width, int height, byte[] thumb) {
        final ByteBuffer t = ByteBuffer.allocate(1024 + (thumb == null ? 0 : thumb.length));
        t.order(intel ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        t.put((byte) (intel ? 'I' : 'M')).put((byte) (intel ? 'I' : 'M')).putShort((short) 42).putInt(8);
        // IFD0 at 8: orientation, date, Exif IFD pointer; next IFD: IFD1
        final int ifd0 = 8;
        final int exifIfd = ifd0 + 2 + 3 * 12 + 4;
        final int date = exifIfd + 2 + 4 * 12 + 4;
        final int interop = date + 20;
        final int ifd1 = interop + 2 + 3 * 12 + 4;
        final int thumbAt = ifd1 + 2 + 3 * 12 + 4;
        t.putShort((short) 3);
        entry(t, 0x0112, 3, 1, orientation);
        entry(t, 0x0132, 2, 20, date);
        entry(t, 0x8769, 4, 1, exifIfd);
        t.putInt(thumb == null ? 0 : ifd1);
        // Exif IFD: date taken, pixel dimensions (SHORT), interoperability pointer
        t.putShort((short) 4);
        entry(t, 0x9003, 2, 20, date);
        entry(t, 0xA002, 3, 1, width);
        entry(t, 0xA003, 3, 1, height);
        entry(t, 0xA005, 4, 1, interop);
        t.putInt(0);
        t.put((dateTaken + "\0").getBytes(StandardCharsets.US_ASCII), 0, 20);
        // interoperability IFD: index "R98", related image width and length (SHORT)
        t.putShort((short) 3);
        t.putShort((short) 0x0001).putShort((short) 2).putInt(4).put("R98\0".getBytes(StandardCharsets.US_ASCII));
        entry(t, 0x1001, 3, 1, width);
        entry(t, 0x1002, 3, 1, height);
        t.putInt(0);
        if (thumb != null) {
            // IFD1: a JPEG thumbnail
            t.putShort((short) 3);
            entry(t, 0x0103, 3, 1, 6);
            entry(t, 0x0201, 4, 1, thumbAt);
            entry(t, 0x0202, 4, 1, thumb.length);
            t.putInt(0);
            t.put(thumb);
        }
        final byte[] block = new byte[6 + t.position()];
        System.arraycopy("Exif\0\0".getBytes(StandardCharsets.US_ASCII), 0, block, 0, 6);
        System.arraycopy(t.array(), 0, block, 6, t.position());
        return block;
    }

    /** An IFD entry whose value fits the 4-byte field: a SHORT stands in its first two bytes. */
    private static void entry(ByteBuffer t, int tag, int type, int count, int value) {
        t.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3 && count == 1) {
            t.putShort((short) value).putShort((short) 0);
        } else {
            t.putInt(value);
        }
    }
}
