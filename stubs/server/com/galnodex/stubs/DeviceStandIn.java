/*
 * Start binds the HTTP server, the file socket and, when asked, the UDP discovery socket, each
 * served on daemon threads; Stop uses what Start created, so it must follow a Start. The client
 * drives uploads in steps. A 1002 command with no md5 match, or a 1004, hands out a slotN name and
 * the file port. ReceiveFile then writes each sent file into incoming. A 1006 report moves the
 * thumb and media from incoming into thumb and media under the name id-fname, and records the
 * item. Command and the public accessors are synchronized, so HTTP pool threads and test reads
 * share mItems and the device fields one at a time; ReceiveFile runs outside that lock.
 */
package com.galnodex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for a MediaSync device (the media box), so that the app can run here. It is not the
 * device's software: it keeps just the state the app reads and changes (name, blur number,
 * password, cover, media items and their files) and answers in the protocol of libMediaSyncNetwork:
 * the discovery datagram on UDP 9999, command messages as HTTP POST /command on its web port, files on
 * its file port ("name\nlength\n" then the bytes, answered "OK length\n"), and the stored files over
 * HTTP: media/MADDR and thumb/MADDR. It serves none of the device's web pages.
 *
 * Start: java com.galnodex.stubs.DeviceStandIn ADDRESS WEBPORT FILEPORT (see README).
 */
public class DeviceStandIn {
    public static final int DISCOVERY_PORT = 9999;

    final String mAddress;
    final int mWebPort;
    final int mFilePort;
    final File mRoot;

    String mDeviceId = "MS-STANDIN-0001";
    String mDeviceName = "MediaSync Stand-in";
    int mBlueNum = 0;
    String mPassword = "";
    String mPasswordTip = "";
    String mCover = "";
    long mLastUpdateTime = 0;
    long mNextId = 1;
    int mNextSlot = 1;
    final Map<Long, JSONObject> mItems = new LinkedHashMap<>();

    HttpServer mHttpServer;
    ServerSocket mFileServer;
    DatagramSocket mDiscovery;
    final List<Thread> mThreads = new ArrayList<>();

    public DeviceStandIn(String address, int webPort, int filePort, File root) {
        mAddress = address;
        mWebPort = webPort;
        mFilePort = filePort;
        mRoot = root;
        new File(root, "incoming").mkdirs();
        new File(root, "media").mkdirs();
        new File(root, "thumb").mkdirs();
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                Files.createTempDirectory("mediasync-device").toFile());
        device.Start(true);
        System.out.println("device stand-in on " + args[0] + " web " + args[1] + " file " + args[2] + ", files in " + device.mRoot);
    }

    public void Start(boolean bDiscovery) throws IOException {
        InetAddress address = InetAddress.getByName(mAddress);
        mHttpServer = HttpServer.create(new InetSocketAddress(address, mWebPort), 16);
        mHttpServer.setExecutor(Executors.newCachedThreadPool(daemon()));
        mHttpServer.createContext("/", this::OnHttp);
        mHttpServer.start();

        mFileServer = new ServerSocket();
        mFileServer.setReuseAddress(true);
        mFileServer.bind(new InetSocketAddress(address, mFilePort));
        Thread files = new Thread(this::AcceptFiles, "device-files");
        files.setDaemon(true);
        files.start();
        mThreads.add(files);

        if (bDiscovery) {
            mDiscovery = new DatagramSocket(null);
            mDiscovery.setReuseAddress(true);
            mDiscovery.bind(new InetSocketAddress(DISCOVERY_PORT));
            Thread discovery = new Thread(this::AnswerDiscovery, "device-discovery");
            discovery.setDaemon(true);
            discovery.start();
            mThreads.add(discovery);
        }
    }

    /** Returns once the ports are free (a socket closed under a blocked thread is freed by it). */
    public void Stop() throws InterruptedException {
        mHttpServer.stop(0);
        try {
            mFileServer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mDiscovery != null) mDiscovery.close();
        for (Thread thread : mThreads) thread.join();
    }

    static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        };
    }

    // ------------------------------------------------------------------ discovery

    void AnswerDiscovery() {
        byte[] buf = new byte[512];
        try (DatagramSocket reply = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(mAddress), 0))) {
            while (!mDiscovery.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                mDiscovery.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (text.equals("MEDIASYNC_DISCOVER")) {
                    byte[] answer = ("MEDIASYNC_DEVICE " + mDeviceId).getBytes(StandardCharsets.UTF_8);
                    reply.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    // ------------------------------------------------------------------ files

    void AcceptFiles() {
        while (!mFileServer.isClosed()) {
            try {
                Socket socket = mFileServer.accept();
                Thread t = new Thread(() -> ReceiveFile(socket), "device-file");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static String ReadLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') line.write(c);
        if (c == -1) throw new IOException("closed");
        return line.toString("UTF-8");
    }

    void ReceiveFile(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String name = new File(ReadLine(in)).getName();
            long length = Long.parseLong(ReadLine(in).trim());
            File target = new File(new File(mRoot, "incoming"), name);
            long got = 0;
            try (FileOutputStream file = new FileOutputStream(target)) {
                byte[] buf = new byte[65536];
                int r;
                while (got < length && (r = in.read(buf, 0, (int) Math.min(buf.length, length - got))) > 0) {
                    file.write(buf, 0, r);
                    got += r;
                }
            }
            if (got == length) {
                out.write(("OK " + length + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ http

    void OnHttp(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/command")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String reply;
                try {
                    reply = Command(new JSONObject(body)).toString();
                } catch (Exception e) {
                    reply = Status(0, "bad command").toString();
                }
                Send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(mRoot, path.substring(1)).getCanonicalFile();
            boolean served = (path.startsWith("/media/") || path.startsWith("/thumb/"))
                    && file.getPath().startsWith(mRoot.getCanonicalPath()) && file.isFile();
            if (served) {
                Send(exchange, 200, path.startsWith("/thumb/") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                Send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    static void Send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    static JSONObject Status(int status, String info) {
        JSONObject js = new JSONObject();
        try {
            js.put("status", status);
            if (info != null) js.put("info", info);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return js;
    }

    // ------------------------------------------------------------------ commands

    synchronized JSONObject Command(JSONObject cmd) throws Exception {
        switch (cmd.optInt("otype")) {
            case 1000: return CheckFile(cmd);
            case 1002: return CheckMd5(cmd);
            case 1004: return Slot(cmd.optLong("filesize"));
            case 1006: return Report(cmd);
            case 2001: return DeviceInfo();
            case 2002:
                mDeviceName = cmd.optString("devname");
                mBlueNum = cmd.optInt("devblue");
                return Status(1, null);
            case 2003:
                mPassword = cmd.optString("pwd");
                mPasswordTip = cmd.optString("pwdtip");
                return Status(1, null);
            case 2004: {
                JSONObject item = mItems.get(cmd.optLong("id"));
                if (item == null) return Status(0, "item not found");
                return Status(1, null).put("items", new JSONArray().put(item));
            }
            case 2005: {
                JSONObject item = mItems.remove(cmd.optLong("id"));
                if (item == null) return Status(0, "item not found");
                new File(new File(mRoot, "media"), item.optString("maddr")).delete();
                new File(new File(mRoot, "thumb"), item.optString("maddr")).delete();
                if (mCover.equals(item.optString("maddr"))) mCover = "";
                return Status(1, null);
            }
            case 2006: return Change(cmd, "favorite", cmd.optInt("favorite"));
            case 2007: return Change(cmd, "paitime", cmd.optLong("paitime"));
            case 2008:
                Change(cmd, "location", cmd.optString("location"));
                return Change(cmd, "weizhi", cmd.optString("weizhi"));
            case 2009: {
                long total = mRoot.getTotalSpace() / 1024;
                return Status(1, null).put("total", total).put("used", total - mRoot.getUsableSpace() / 1024);
            }
            case 2010: {
                String name = cmd.optString("filename");
                if (name.length() > 0 && FindByMaddr(name) == null) return Status(0, "item not found");
                mCover = name;
                return Status(1, null);
            }
            case 2011: {
                JSONObject item = mItems.get(cmd.optLong("id"));
                if (item == null) return Status(0, "item not found");
                return Status(1, null).put("groups", item.optJSONArray("groups"));
            }
            default:
                return Status(0, "unknown command");
        }
    }

    JSONObject Change(JSONObject cmd, String key, Object value) throws Exception {
        JSONObject item = mItems.get(cmd.optLong("id"));
        if (item == null) return Status(0, "item not found");
        item.put(key, value);
        return Status(1, null);
    }

    JSONObject FindByMaddr(String maddr) {
        for (JSONObject item : mItems.values()) {
            if (item.optString("maddr").equals(maddr)) return item;
        }
        return null;
    }

    JSONObject DeviceInfo() throws Exception {
        return Status(1, null)
                .put("devid", mDeviceId)
                .put("devname", mDeviceName)
                .put("devversion", "1.0")
                .put("devblue", mBlueNum)
                .put("pic", mCover)
                .put("pic2", "")
                .put("mediacount", mItems.size())
                .put("lastupdatetime", mLastUpdateTime)
                .put("login", mPassword.length() > 0 ? 1 : 0)
                .put("eth", 1)
                .put("wlan", 0)
                .put("licence", "")
                .put("mac", "02:00:00:00:00:01");
    }

    JSONObject CheckFile(JSONObject cmd) throws Exception {
        for (JSONObject item : mItems.values()) {
            if (item.optLong("paitime") == cmd.optLong("paitime") && item.optLong("msize") == cmd.optLong("llen")
                    && item.optString("device").equals(cmd.optString("devname"))) {
                return Status(0, "media exist").put("filename", item.optString("maddr"));
            }
        }
        return Status(1, null);
    }

    JSONObject CheckMd5(JSONObject cmd) throws Exception {
        String md5 = cmd.optString("md5");
        for (JSONObject item : mItems.values()) {
            if (md5.length() > 0 && item.optString("md5").equals(md5)) {
                return Status(0, "media exist").put("filename", item.optString("maddr"));
            }
        }
        return Slot(cmd.optLong("filesize"));
    }

    JSONObject Slot(long size) throws Exception {
        if (size > mRoot.getUsableSpace()) return Status(0, "not enough space");
        return Status(1, null).put("filename", "slot" + (mNextSlot++)).put("conport", mFilePort);
    }

    JSONObject Report(JSONObject cmd) throws Exception {
        File thumb = new File(new File(mRoot, "incoming"), new File(cmd.optString("sfile")).getName());
        File media = new File(new File(mRoot, "incoming"), new File(cmd.optString("lfile")).getName());
        if (!thumb.isFile() || thumb.length() != cmd.optLong("slen")) return Status(0, "thumb file missing");
        if (!media.isFile() || media.length() != cmd.optLong("llen")) return Status(0, "media file missing");
        long id = mNextId++;
        String maddr = id + "-" + new File(cmd.optString("fname")).getName();
        Files.move(thumb.toPath(), new File(new File(mRoot, "thumb"), maddr).toPath());
        Files.move(media.toPath(), new File(new File(mRoot, "media"), maddr).toPath());
        mLastUpdateTime = cmd.optLong("utimesec");
        JSONObject item = new JSONObject()
                .put("id", id)
                .put("fname", cmd.optString("fname"))
                .put("maddr", maddr)
                .put("msize", cmd.optLong("llen"))
                .put("paitime", cmd.optLong("paitime"))
                .put("addtime", cmd.optLong("utimesec"))
                .put("mtype", cmd.optInt("mediatype"))
                .put("md5", cmd.optString("md5"))
                .put("weizhi", cmd.optString("weizhi"))
                .put("location", "")
                .put("device", cmd.optString("devicename"))
                .put("w", cmd.optString("width"))
                .put("h", cmd.optString("height"))
                .put("dur", cmd.optString("duration"))
                .put("favorite", 0)
                .put("groups", new JSONArray());
        mItems.put(id, item);
        return Status(1, null).put("file", maddr);
    }

    // ------------------------------------------------------------------ what the device holds

    public synchronized List<JSONObject> Items() {
        return new ArrayList<>(mItems.values());
    }

    public synchronized String DeviceName() {
        return mDeviceName;
    }

    public synchronized int BlueNum() {
        return mBlueNum;
    }

    public synchronized String Password() {
        return mPassword;
    }

    public synchronized String PasswordTip() {
        return mPasswordTip;
    }

    public File Root() {
        return mRoot;
    }
}
