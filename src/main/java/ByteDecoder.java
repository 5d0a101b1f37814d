/**
 * Turns a byte of a text file into its character. It decodes nothing: each byte comes back as
 * the character of the same value, 0 to 255.
 */
final class ByteDecoder {
    private ByteDecoder() {}

    static char decode(byte b)
    {
        // The mask stops a negative byte from sign-extending, so byte -1 gives 255, not 65535.
        return (char)(b & 0xFF);
    }
}
