import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes a text table resource: each string's slot is the string padded to 16 bytes. */
final class Texts {
    static void put(String name, String... strings) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(strings.length);
            for (String s : strings) {
                out.writeShort(16);
                // Pads with NUL characters and cuts at 16, so longer strings are truncated.
                // ISO-8859-1 keeps every slot at exactly the 16 bytes the short announces.
                out.write((s + new String(new char[16])).substring(0, 16).getBytes("ISO-8859-1"));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Phone.put(name, bytes.toByteArray());
    }
}
