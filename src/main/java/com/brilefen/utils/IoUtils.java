/*
 * Static helpers for blocking socket reads and writes, null-safe comparisons, big-endian integer
 * conversion, MessagePack timestamp encoding, file and stream copying, AES-256-CFB with keys from
 * PBKDF2, hashing, hex output, and small string, path and MIME helpers. The methods keep no shared
 * state apart from the logger. The file readers and writeFile both go through the copyStream
 * overloads, and aes256cfb gets its key and IV from PBKDF2_HMAC_SHA256. Most failures come back as
 * an IOException, a null result or a false return, depending on the method.
 */
package com.brilefen.utils;

import com.brilefen.thirdparty.de.rtner.security.auth.spi.PBKDF2Engine;
import com.brilefen.thirdparty.de.rtner.security.auth.spi.PBKDF2Parameters;
import com.brilefen.thirdparty.org.msgpack.core.ExtensionTypeHeader;
import com.brilefen.thirdparty.org.msgpack.core.MessagePack;
import com.brilefen.thirdparty.org.msgpack.core.MessagePacker;
import com.brilefen.thirdparty.org.msgpack.core.MessageUnpacker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IoUtils {

	/**
	 * Used only by writeFile, to log why a write failed.
	 */
	private static Logger logger = Logger.getLogger(IoUtils.class.getName());

	/**
	 * read exactly bufferSize bytes from socket.
	 * 
	 * @return byte[0] EOF encountered. byte[] success.
	 */
	public static byte[] recvall(Socket sock, int bufferSize) throws IOException {
		// always not return null
		byte[] data = new byte[bufferSize];
		// readBytes is the fill position. Each read asks only for the bytes still missing, because
		// one socket read may return fewer than requested. With bufferSize 0 the loop never runs,
		// and the empty result looks the same as EOF.
		int readBytes = 0;
		int ret = 0;
		InputStream inputStream = sock.getInputStream();
		while (readBytes < data.length) {
			ret = inputStream.read(data, readBytes, data.length - readBytes);
			// read returns -1 at end of stream. Any partial data already buffered is dropped and
			// an empty array is returned, so the caller cannot tell how much arrived.
			if (ret <= 0) {
				return new byte[0];
			}
			readBytes += ret;
		}
		return data;
	}

	/**
	 * Writes the whole array in one blocking call and flushes. The socket stream is not closed, so
	 * the connection stays usable.
	 */
	public static void sendall(Socket sock, byte[] data) throws IOException {
		OutputStream outputStream = sock.getOutputStream();
		outputStream.write(data);
		outputStream.flush();
	}

	/**
	 * Returns a new array holding data1 followed by data2. A null on either side throws
	 * IllegalArgumentException instead of being treated as empty.
	 */
	public static byte[] concat(byte[] data1, byte[] data2) {
		if (data1 == null || data2 == null)
			throw new IllegalArgumentException();
		ByteBuffer buffer = ByteBuffer.allocate(data1.length + data2.length);
		buffer.put(data1);
		buffer.put(data2);
		return buffer.array();
	}

	/**
	 * Null, empty and whitespace-only strings all count as empty, so "  " returns true.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty() || str.trim().isEmpty();
	}

	public static boolean isEmpty(byte[] bytes) {
		return bytes == null || bytes.length == 0;
	}

	/**
	 * Null-safe, byte-by-byte equality: two nulls are equal and one null is not. Arrays of
	 * different length differ without being scanned.
	 */
	public static boolean compare(byte[] data1, byte[] data2) {
		if (data1 == null && data2 != null)
			return false;
		if (data1 != null && data2 == null)
			return false;
		if (data1 == null && data2 == null)
			return true;
		if (data1.length != data2.length)
			return false;
		for (int i = 0; i < data1.length; i++) {
			if (data1[i] != data2[i])
				return false;
		}
		return true;
	}

	public static String createUuidStr() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns the bytes of the 36-character textual UUID in the default charset, not the 16 raw
	 * UUID bytes.
	 */
	public static byte[] createUuid() {
		return UUID.randomUUID().toString().getBytes();
	}

	/**
	 * Reads a MessagePack timestamp extension in its 8-byte form: the upper 30 bits hold
	 * nanoseconds and the lower 34 bits hold seconds since the Unix epoch. Any other extension
	 * type or length throws IOException. Example: 1 second and 500000000 ns give 1*1000 + 500 =
	 * 1500 ms. Precision below a millisecond is dropped.
	 */
	public static Date unpackDate(MessageUnpacker unpacker) throws IOException {
		ExtensionTypeHeader extHeader = unpacker.unpackExtensionTypeHeader();
		if (extHeader.getType() != MessagePack.Code.EXT_TIMESTAMP || extHeader.getLength() != 8) {
			throw new IOException();
		}
		long uint64 = asUInt64(unpacker.readPayload(8));
		long second = uint64 & 0x3ffffffffL;
		long nanoSecond = (uint64 >> 34);
		long unixMillis = second * 1000L + nanoSecond / 1000000;
		return new Date(unixMillis);
	}

	/**
	 * Inverse of unpackDate at millisecond precision. 1500 ms splits into 1 second and 500 ms; the
	 * 500 ms becomes 500000000 ns, shifted above the 34 seconds bits. The result is written as an
	 * 8-byte big-endian payload after the timestamp header.
	 */
	public static void packDate(MessagePacker packer, Date date) throws IOException {
		long millis = date.getTime();
		long nanoSecond = millis % 1000 * 1000000;
		long second = (millis / 1000);
		long uint64 = nanoSecond << 34 | second;
		packer.packExtensionTypeHeader(MessagePack.Code.EXT_TIMESTAMP, 8);
		packer.writePayload(IoUtils.asUInt64(uint64));
	}

	/**
	 * Reads the first 8 bytes as a big-endian long. A shorter array throws
	 * BufferUnderflowException, and extra bytes are ignored. Java has no unsigned long, so values
	 * above Long.MAX_VALUE come back negative.
	 */
	public static long asUInt64(byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		return buf.getLong();
	}

	/**
	 * Each encoder returns a new big-endian array of fixed width. For example, asUInt32(258)
	 * yields the bytes 0x00 0x00 0x01 0x02.
	 */
	public static byte[] asUInt64(long data) {
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putLong(data);
		return buf.array();
	}

	/**
	 * Works like the 8-byte reader but over 4 bytes. The 2-byte and 4-byte readers likewise return
	 * the raw bits as a signed value.
	 */
	public static int asUInt32(byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		return buf.getInt();
	}

	public static byte[] asUInt32(int data) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(data);
		return buf.array();
	}

	public static short asUInt16(byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		return buf.getShort();
	}

	public static byte[] asUInt16(short data) {
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putShort(data);
		return buf.array();
	}

	/**
	 * Collects this host's addresses as text; the TreeSet sorts them and drops duplicates.
	 * Loopback, wildcard and multicast addresses are skipped. IPv6 addresses are kept only when
	 * they are IPv4-compatible.
	 */
	public static Set<String> getMyIPs() throws SocketException {
		Set<String> ips = new TreeSet<String>();
		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			NetworkInterface interf = en.nextElement();
			for (Enumeration<InetAddress> enumIpAddr = interf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
				InetAddress ip = enumIpAddr.nextElement();
				if (isSpecialAddress(ip))
					continue;
				// The cast fails for IPv4 addresses, which fall through and are added. Only an
				// IPv6 address that is not IPv4-compatible is skipped here.
				try {
					Inet6Address ip6 = (Inet6Address) ip;
					if (!ip6.isIPv4CompatibleAddress()) {
						continue;
					}
				} catch (ClassCastException e) {
				}
				String ipstr = ip.toString();
				if (ipstr.startsWith("/")) {
					ips.add(ipstr.substring(1));
				} else {
					ips.add(ipstr);
				}
			}
		}
		return ips;
	}

	/**
	 * Null counts as special, so callers skip it.
	 */
	private static boolean isSpecialAddress(InetAddress ip) {
		if (ip == null)
			return true;
		if (ip.isLoopbackAddress()) {
			return true;
		}
		if (ip.isAnyLocalAddress()) {
			return true;
		}
		return ip.isMulticastAddress();
	}

	/**
	 * Null-safe equals: two nulls are equal; otherwise o1's equals decides.
	 */
	public static boolean equals(Object o1, Object o2) {
		if (o1 == null)
			return o2 == null ? true : false;
		if (o2 == null)
			return false;
		return o1.equals(o2);
	}

	/**
	 * A new SimpleDateFormat is made per call because instances are not thread-safe. The default
	 * time zone applies, and the US locale keeps digits and separators fixed.
	 */
	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/**
	 * parse reads from the start of the text and throws ParseException when no yyyy-MM-dd date is
	 * found there.
	 */
	public static Date parseDate(String dateString) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateString);
	}

	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	public static Date parseDateTime(String datetimeString) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(datetimeString);
	}

	public static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		return readFile(file);
	}

	/**
	 * Reads the whole file into memory. The stream is closed in finally even when copying fails.
	 */
	public static byte[] readFile(File file) throws IOException {
		FileInputStream fin = new FileInputStream(file);
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			copyStream(fin, buffer);
			return buffer.toByteArray();
		} finally {
			fin.close();
		}
	}

	public static String readFileAsString(String path) throws IOException {
		File file = new File(path);
		return readFileAsString(file);
	}

	/**
	 * Decodes the file as UTF-8. Closing the underlying file stream in finally releases the file.
	 */
	public static String readFileAsString(File file) throws IOException {
		FileInputStream fin = new FileInputStream(file);
		try {
			InputStreamReader reader;
			try {
				// The Java platform must support UTF-8, so this branch only converts the checked
				// exception.
				reader = new InputStreamReader(fin, "utf-8");
			} catch (UnsupportedEncodingException e) {
				throw new IOException("unsupported encoding.");
			}
			StringWriter sw = new StringWriter();
			copyStream(reader, sw);
			return sw.toString();
		} finally {
			fin.close();
		}
	}

	/**
	 * Copies in 8192-char chunks until read returns -1 and returns the number of chars copied.
	 * Neither side is closed or flushed.
	 */
	public static int copyStream(Reader reader, Writer writer) throws IOException {
		char[] buffer = new char[8192];
		int bytesReaded = 0;
		int totalReaded = 0;
		while (true) {
			bytesReaded = reader.read(buffer);
			if (bytesReaded < 0)
				break;
			writer.write(buffer, 0, bytesReaded);
			totalReaded += bytesReaded;
		}
		return totalReaded;
	}

	public static boolean writeFile(String filename, byte[] data) {
		return writeFile(filename, new ByteArrayInputStream(data));
	}

	/**
	 * Creates any missing parent directories, then writes the stream to the file, replacing
	 * existing content. Returns false and logs a warning when the file cannot be opened or
	 * written. The input stream is left open for the caller.
	 */
	public static boolean writeFile(String filename, InputStream inputStream) {
		File file = new File(filename);
		File directory = file.getParentFile();
		// A bare file name has no parent, so no directory is created.
		if (directory != null && !directory.exists()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			copyStream(inputStream, fos);
		} catch (FileNotFoundException e) {
			logger.warning("can not open file to write:" + filename);
			return false;
		} catch (IOException e) {
			logger.warning("can not write file:" + filename);
			return false;
		} finally {
			// A failure to close also makes the result false, because a return inside finally
			// replaces any earlier return value.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Byte version of the copier above: 8 KB chunks, returns the byte count, leaves both streams
	 * open.
	 */
	public static int copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[8 * 1024];
		int bytesReaded = 0;
		int totalReaded = 0;
		while (true) {
			bytesReaded = inputStream.read(buffer);
			if (bytesReaded < 0)
				break;
			outputStream.write(buffer, 0, bytesReaded);
			totalReaded += bytesReaded;
		}
		return totalReaded;
	}

	/**
	 * Encrypts with AES-256 in CFB mode; with no padding, the output is the same length as the
	 * input. Returns null on any key-derivation or cipher failure.
	 */
	public static byte[] aes256cfbEncrypt(String passwd, String salt, byte[] clearData) {
		return aes256cfb(passwd, salt, clearData, Cipher.ENCRYPT_MODE);
	}

	/**
	 * Inverse of aes256cfbEncrypt. It needs the same password and salt, because key and IV are
	 * derived from them on every call.
	 */
	public static byte[] aes256cfbDecrypt(String passwd, String salt, byte[] cipherData) {
		return aes256cfb(passwd, salt, cipherData, Cipher.DECRYPT_MODE);
	}

	private static byte[] aes256cfb(String passwd, String salt, byte[] data, int mode) {
		// Uses 10000 iterations, a 256/8 = 32-byte key and a 128/8 = 16-byte IV, which matches the
		// AES block size.
		Pair<byte[], byte[]> keyAndIv = PBKDF2_HMAC_SHA256(passwd, salt, 10000, 256 / 8, 128 / 8);
		if (keyAndIv == null)
			return null;
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CFB/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (NoSuchPaddingException e) {
			return null;
		}
		SecretKeySpec skeySpec = new SecretKeySpec(keyAndIv.first, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(keyAndIv.second);
		try {
			cipher.init(mode, skeySpec, ivSpec);
		} catch (InvalidKeyException e) {
			return null;
		} catch (InvalidAlgorithmParameterException e) {
			return null;
		}
		// The extra 32 bytes leave room for any trailing output from doFinal.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(data.length + 32);
		try {
			// update handles all the input at once, and doFinal emits whatever the cipher still
			// holds. Either call may return null when it has nothing to emit.
			byte[] firstBlock = cipher.update(data);
			if (firstBlock != null) {
				buffer.write(firstBlock);
			}
			byte[] endingEncryptedBlock = cipher.doFinal();
			if (endingEncryptedBlock != null) {
				buffer.write(endingEncryptedBlock);
			}
		} catch (IOException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		}
		return buffer.toByteArray();
	}

	/**
	 * Derives the key from the password with the UTF-8 salt. It then derives the IV from the same
	 * password, using the key bytes as salt, so key and IV depend only on password and salt and
	 * can be reproduced. Returns null only if UTF-8 is unavailable.
	 */
	public static Pair<byte[], byte[]> PBKDF2_HMAC_SHA256(String password, String salt, int iterations, int keyLength,
			int ivLength) {
		byte[] saltData;
		try {
			saltData = salt.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		PBKDF2Parameters params = new PBKDF2Parameters("HmacSHA256", "UTF-8", saltData, iterations);
		PBKDF2Engine engine = new PBKDF2Engine(params);
		byte[] keyData = engine.deriveKey(password, keyLength);
		params = new PBKDF2Parameters("HmacSHA256", "UTF-8", keyData, iterations);
		engine = new PBKDF2Engine(params);
		byte[] ivData = engine.deriveKey(password, ivLength);
		return new Pair<byte[], byte[]>(keyData, ivData);
	}

	/**
	 * Returns the 32-byte SHA-256 digest. A missing SHA-256 provider becomes an unchecked
	 * RuntimeException.
	 */
	public static byte[] sha256Digest(byte[] data) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("sha256 is not supported.");
		}
		return md.digest(data);
	}

	/**
	 * Lower-case hex, two characters per byte. Masking with 0xFF turns -1 into 255 ("ff"), and
	 * single-digit results are padded, so 10 becomes "0a".
	 */
	public static String toHex(byte[] data) {
		StringBuilder ret = new StringBuilder(1024);
		for (byte b : data) {
			int intbyte = b & 0x0FF;
			String hexstr = Integer.toHexString(intbyte);
			if (hexstr.length() == 1) {
				ret.append('0');
			}
			ret.append(hexstr);
		}
		return ret.toString();
	}

	/**
	 * Appends the separator after every element, then trims the last one: ["a", "b"] with ","
	 * gives "a,b," and then "a,b". An empty iterable gives "".
	 */
	public static String joinString(String sep, Iterable<String> strings) {
		StringBuilder ret = new StringBuilder(1024);
		for (String s : strings) {
			ret.append(s);
			ret.append(sep);
		}
		String str = ret.toString();
		if (str.isEmpty())
			return str;
		return str.substring(0, str.length() - sep.length());
	}

	/**
	 * Deletes depth-first, children before their directory, and stops at the first child that
	 * cannot be deleted, leaving the rest in place. A plain file is deleted directly.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.isDirectory()) {
			// list returns null on an I/O error. The directory still gets a delete attempt, which
			// fails if it is not empty.
			String[] files = path.list();
			if (files != null) {
				for (String file : files) {
					boolean success = deleteDirectory(new File(path, file));
					if (!success) {
						return false;
					}
				}
			}
		}
		// The directory is now empty so delete itself.
		return path.delete();
	}

	/**
	 * Exact, case-sensitive match on the bare type. A null, unknown or parameterised value such as
	 * "text/plain; charset=utf-8" yields ".bin".
	 */
	public static String determineSuffix(String mimetype) {
		if ("video/webm".equals(mimetype)) {
			return ".webm";
		} else if ("image/webp".equals(mimetype)) {
			return ".webp";
		} else if ("image/png".equals(mimetype)) {
			return ".png";
		} else if ("image/jpeg".equals(mimetype)) {
			return ".jpg";
		} else if ("image/gif".equals(mimetype)) {
			return ".gif";
		} else if ("text/plain".equals(mimetype)) {
			return ".txt";
		} else if ("text/html".equals(mimetype)) {
			return ".html";
		} else if ("text/javascript".equals(mimetype)) {
			return ".js";
		} else {
			return ".bin";
		}
	}

	/**
	 * Returns the lower-cased text after the last dot, but only when that dot lies in the final
	 * path segment. "a/b.TXT" gives "txt". In "dir.v2/file" the dot at 3 comes before the slash at
	 * 6, so the result is "".
	 */
	public static String getExtensionName(String filePath) {
		int idx = filePath.lastIndexOf('.');
		int idxSep = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
		if (idx > idxSep) {
			return filePath.substring(idx + 1).toLowerCase();
		} else {
			return "";
		}
	}

	/**
	 * Sums file lengths recursively. A missing path, or a directory that is empty or cannot be
	 * listed, counts as 0.
	 */
	public static long calculateSize(File file) {
		if (file.isFile()) {
			return file.length();
		}
		if (file.isDirectory()) {
			long size = 0;
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				return 0;
			}
			for (File f : files) {
				if (f.isFile()) {
					size = size + f.length();
				} else if (f.isDirectory()) {
					size = size + calculateSize(f);
				}
			}
			return size;
		}
		return 0;
	}
}
