/*
 * execute() binds an OS-chosen port on the loopback address and runs an accept loop on a cached
 * pool; serve() handles each connection on its own pool thread. stop() closes the socket, which
 * ends the loop. createLocalHttpUrl() needs execute() first because it reads the bound port.
 * encrypt() and decrypt() are separate from serving: they walk the save dir and convert each .ts
 * file in place, and serve() sends file bytes as stored.
 */
package com.gardavex.hlsc.m3u8.server;

import android.net.Uri;
import android.util.Log;

import com.gardavex.hlsc.m3u8.M3U8DownloaderConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small HTTP server on 127.0.0.1 that serves files by their path (the downloader's local
 * playlists and segments). encrypt() encrypts the downloaded segments at rest with a key kept in a
 * file beside the save dir, made there once, so that decrypt() restores them in a later process too.
 */
public class EncryptM3U8Server {
    private static final String TAG = "EncryptM3U8Server";
    private static final String HOST = "127.0.0.1";
    private static final String SEGMENT_SUFFIX = ".ts";
    /**
     * Marks an encrypted file; it is followed by the 16-byte IV and then the ciphertext.
     */
    private static final byte[] MAGIC = "HLSCENC1".getBytes(StandardCharsets.US_ASCII);
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The cached key and the file it came from; used only under crypt's class lock.
     */
    private static File keyFile;
    private static SecretKey key;

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;

    /**
     * Repeated calls do nothing while a socket is open. On failure the error is logged and
     * serverSocket stays null.
     */
    public synchronized void execute() {
        if (serverSocket != null) {
            return;
        }
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName(HOST));
        } catch (IOException e) {
            Log.e(TAG, "cannot start the local server", e);
            return;
        }
        final ServerSocket server = serverSocket;
        pool.execute(() -> {
            // After stop() closes the socket, accept throws once, the error is logged, and the
            // loop then sees the socket closed and ends.
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    pool.execute(() -> serve(socket));
                } catch (IOException e) {
                    Log.w(TAG, "accept failed", e);
                }
            }
        });
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "cannot stop the local server", e);
            }
            serverSocket = null;
        }
    }

    /**
     * The port is -1 before execute(). Separators are kept and other characters escaped: "/a b.ts"
     * becomes "/a%20b.ts".
     */
    public synchronized String createLocalHttpUrl(String path) {
        int port = serverSocket == null ? -1 : serverSocket.getLocalPort();
        return "http://" + HOST + ":" + port + Uri.encode(path, "/");
    }

    public void encrypt() {
        crypt(true);
    }

    public void decrypt() {
        crypt(false);
    }

    /**
     * Only the method and path of the request line are used; the headers are read up to the blank
     * line and ignored. The query is dropped and the path is percent-decoded. URLDecoder also
     * turns '+' into a space, which agrees with Uri.encode escaping a literal '+'. The result is
     * opened as an absolute file path. The whole file is always sent, and a HEAD request gets
     * headers only. A request line without a path closes the connection with no response.
     */
    private static void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String header;
            do {
                header = in.readLine();
            } while (header != null && header.length() > 0);
            String[] parts = request == null ? new String[0] : request.split(" ");
            if (parts.length < 2) {
                return;
            }
            String path = URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8");
            File file = new File(path);
            OutputStream out = s.getOutputStream();
            if (!file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : path.endsWith(SEGMENT_SUFFIX) ? "video/mp2t" : "application/octet-stream";
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + file.length()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!"HEAD".equals(parts[0])) {
                try (InputStream body = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = body.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "request failed", e);
        }
    }

    /**
     * Static and synchronized, so encrypt and decrypt calls from any instance run one at a time
     * and share the key cache. The key file sits beside the save dir, outside the walk, so it is
     * never converted.
     */
    private static synchronized void crypt(boolean encrypt) {
        String saveDir = M3U8DownloaderConfig.getSaveDir();
        if (saveDir != null) {
            try {
                crypt(new File(saveDir), encrypt, key(new File(saveDir + ".key")));
            } catch (IOException e) {
                Log.w(TAG, "cannot read or make the key", e);
            }
        }
    }

    /**
     * Recurses into subfolders; a failure on one file is logged and the walk goes on.
     */
    private static void crypt(File dir, boolean encrypt, SecretKey key) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                crypt(file, encrypt, key);
            } else if (file.getName().endsWith(SEGMENT_SUFFIX)) {
                try {
                    convert(file, encrypt, key);
                } catch (IOException | GeneralSecurityException e) {
                    Log.w(TAG, (encrypt ? "cannot encrypt " : "cannot decrypt ") + file, e);
                }
            }
        }
    }

    /**
     * The whole file is read into memory. A file already in the target state is left alone, so
     * repeating encrypt or decrypt does nothing. The state is recognised by the marker prefix on a
     * file at least as long as the marker plus the IV.
     */
    private static void convert(File file, boolean encrypt, SecretKey key) throws IOException, GeneralSecurityException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        int head = MAGIC.length + IV_LENGTH;
        boolean encrypted = data.length >= head && Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC);
        if (encrypted == encrypt) {
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The result goes through a temporary file and a rename. The finally clause removes the
        // temporary file when the rename was not reached or failed.
        File tmp = new File(file.getPath() + ".crypt");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                if (encrypt) {
                    byte[] iv = new byte[IV_LENGTH];
                    RANDOM.nextBytes(iv);
                    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                    out.write(MAGIC);
                    out.write(iv);
                    out.write(cipher.doFinal(data));
                } else {
                    // The IV is read from the bytes after the marker, and the ciphertext starts
                    // after them. A wrong key usually fails padding with a
                    // GeneralSecurityException, which leaves the file unchanged.
                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, MAGIC.length, IV_LENGTH));
                    out.write(cipher.doFinal(data, head, data.length - head));
                }
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot replace " + file);
            }
        } finally {
            tmp.delete();
        }
    }

    /**
     * A key file of exactly 16 bytes is read. Any other length, including a missing file, gets a
     * new random 128-bit key written in its place. The key is cached while the same file is asked
     * for; a changed save dir loads again.
     */
    private static SecretKey key(File file) throws IOException {
        if (!file.equals(keyFile)) {
            byte[] bytes = new byte[16];
            if (file.length() == bytes.length) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                }
            } else {
                RANDOM.nextBytes(bytes);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
            }
            key = new SecretKeySpec(bytes, "AES");
            keyFile = file;
        }
        return key;
    }
}
