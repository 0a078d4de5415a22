import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Kotlin compiler plugins on Maven Central (e.g. kotlin-parcelize-compiler) are built for
 * kotlin-compiler-embeddable, which shades IntelliJ classes under org.jetbrains.kotlin.com.intellij.
 * kotlin-maven-plugin runs the unshaded kotlin-compiler, so the plugin must be relocated back.
 * Rewrites the CONSTANT_Utf8 entries of every class; everything else is copied unchanged.
 * Given name pairs, it maps those names instead, in order: tools/android-res.sh maps the
 * support-library names of an AAR built on them onto their androidx and material homes.
 * usage: java tools/RelocateKotlinPlugin.java <in.jar> <out.jar> [<from>=<to> ...]
 */
public class RelocateKotlinPlugin {
    static String[][] pairs = {{"org/jetbrains/kotlin/com/intellij/", "com/intellij/"},
            {"org.jetbrains.kotlin.com.intellij.", "com.intellij."}};

    public static void main(String[] a) throws IOException {
        Path in = Path.of(a[0]), out = Path.of(a[1]);
        if (a.length > 2) {
            pairs = new String[a.length - 2][];
            for (int i = 2; i < a.length; i++) pairs[i - 2] = a[i].split("=", 2);
        }
        Files.createDirectories(out.toAbsolutePath().getParent());
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] b = zin.readAllBytes();
                if (e.getName().endsWith(".class")) b = relocate(b);
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(b);
                zout.closeEntry();
            }
        }
    }

    static String map(String s) {
        for (String[] p : pairs) s = s.replace(p[0], p[1]);
        return s;
    }

    static byte[] relocate(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bo = new ByteArrayOutputStream(b.length);
        DataOutputStream out = new DataOutputStream(bo);
        out.writeInt(in.readInt());          // magic
        out.writeInt(in.readInt());          // minor, major
        int n = in.readUnsignedShort();
        out.writeShort(n);
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1 -> out.writeUTF(map(in.readUTF()));
                case 3, 4, 9, 10, 11, 12, 17, 18 -> out.writeInt(in.readInt());
                case 5, 6 -> { out.writeLong(in.readLong()); i++; }
                case 7, 8, 16, 19, 20 -> out.writeShort(in.readUnsignedShort());
                case 15 -> { out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); }
                default -> throw new IOException("bad constant pool tag " + tag);
            }
        }
        in.transferTo(out);
        out.flush();
        return bo.toByteArray();
    }
}
