package ixnofen.camera.photo.gallery.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Helpers for {@link InputStream} usage.
 *
 */
public class StreamUtils {
  /** The default buffer size */
  static int BUFFER_SIZE = 1024 * 4;

  /**
   * Reads all the bytes in the given {@link InputStream} and returns them in a byte array.
   * 
   * @param input
   *      the bytes to read.
   * 
   * @throws IOException
   *      if I/O errors occur.
   */
  public static byte[] readBytes(final InputStream input) throws IOException {
    // Copies the whole stream into memory, so very large inputs may exhaust the heap.
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    copyToStream(input, output);

    return output.toByteArray();
  }

  /**
   * Converts a {@link InputStream} into a {@link String}.
   * 
   * @param stream
   *      the preferable source.
   * @param encoding
   *      the encoding of the stream, or {@code null} for the platform default.
   * @return the new {@link String} value.
   * 
   * @throws IOException
   *      if any IO errors occur.
   */
  public static String readString(final InputStream stream, final String encoding)
      throws IOException {
    StringWriter writer = new StringWriter();
    copyToWriterWithEncoding(stream, writer, encoding);

    return writer.toString();
  }

  /**
   * Copies all the bytes from the given {@code source} to the {@code output}.
   * 
   * This is a convenience wrapper around {@link StreamUtils#copyToStreamLarge(InputStream,
   * OutputStream)} that returns -1 when the count exceeds {@link Integer#MAX_VALUE}.
   * 
   * @param source
   *      the source of bytes.
   * @param output
   *      the destination for the bytes.
   * @return the number of bytes copied up to {@link Integer#MAX_VALUE}
   * 
   * @throws IOException
   *      if there is a problem reading or writing the bytes.
   */
  public static int copyToStream(final InputStream source, final OutputStream output)
      throws IOException {
    // Widened to long so counts past 2^31-1 compare correctly before the narrowing cast.
    long limit = Integer.MAX_VALUE;
    long bytes = copyToStreamLarge(source, output);

    // -1 signals overflow; the bytes were still all copied.
    return (bytes > limit) ? -1 : (int) bytes;
  }

  /**
   * Copies all the bytes from the given {@code source} to the {@code output}.
   * 
   * @param source
   *      the source of bytes.
   * @param output
   *      the destination for the bytes.
   * @return the number of bytes copied.
   * 
   * @throws IOException
   *      if there is a problem reading or writing the bytes.
   */
  public static long copyToStreamLarge(final InputStream source, final OutputStream output)
      throws IOException {
    // Neither stream is closed; the caller owns both.
    byte[] buffer = new byte[BUFFER_SIZE];

    long count = 0;
    int read = 0;
    // Reads until end of stream; a blocking source blocks here.
    while (-1 != (read = source.read(buffer))) {
      output.write(buffer, 0, read);
      count += read;
    }

    return count;
  }

  /**
   * Copies all the bytes from the given {@code source} to the {@code output}.
   * 
   * @param source
   *      the source of bytes.
   * @param output
   *      the destination for the characters.
   * @throws IOException
   *      if there is a problem reading or writing the bytes.
   */
  public static void copyToWriter(final InputStream source, final Writer output) throws IOException {
    // Uses the platform default charset.
    copyReader(new InputStreamReader(source), output);
  }

  /**
   * Reads the given {@link InputStream} to a {@link Writer} and applies the given input {@code
   * encoding} to the reader.
   * 
   * @param from
   *      the stream to read.
   * @param to
   *      the writer destination.
   * @param inputEncoding
   *      the encoding to apply to the {@code from} stream.
   * @throws IOException
   *      if any of the streams emit any {@link IOException}s.
   */
  public static void copyToWriterWithEncoding(
      final InputStream from,
      final Writer to,
      final String inputEncoding) throws IOException {
    if (inputEncoding == null) {
      copyToWriter(from, to);
    }
    else {
      // An unknown encoding name throws UnsupportedEncodingException before anything is read.
      copyReader(new InputStreamReader(from, inputEncoding), to);
    }
  }

  /**
   * Copies all the characters from the given {@code from} to the {@code output}.
   * 
   * This is a convenience wrapper around {@link StreamUtils#copyReaderLarge(Reader, Writer)} that
   * returns -1 when the count exceeds {@link Integer#MAX_VALUE}.
   * 
   * @param from
   *      the source of characters.
   * @param output
   *      the destination for the characters.
   * @return the number of characters copied up to {@link Integer#MAX_VALUE}
   * 
   * @throws IOException
   *      if there is a problem reading or writing the characters.
   */
  public static int copyReader(final Reader from, final Writer output) throws IOException {
    long limit = Integer.MAX_VALUE;
    long chars = copyReaderLarge(from, output);

    // -1 means more than Integer.MAX_VALUE characters were copied, not that the copy failed.
    return (chars > limit) ? -1 : (int) chars;
  }

  /**
   * Copies all the characters from the given {@code from} to the {@code output}.
   * 
   * @param from
   *      the source of characters.
   * @param output
   *      the destination for the characters.
   * @return the number of characters copied.
   * 
   * @throws IOException
   *      if there is a problem reading or writing the characters.
   */
  public static long copyReaderLarge(final Reader from, final Writer output) throws IOException {
    // The buffer counts chars, not bytes, so it holds 4096 characters.
    char[] buffer = new char[BUFFER_SIZE];

    long count = 0;
    int read = 0;
    while (-1 != (read = from.read(buffer))) {
      output.write(buffer, 0, read);
      count += read;
    }

    return count;
  }
}
