package com.galnodex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the app's update server (updates.example), so that the update check runs here: it
 * answers POST /MediaSync/app/check?vtype=apk&vcode=VERSION with status 1, url, vcode and size when
 * it holds an APK of a newer version than VERSION, status 0 otherwise, and serves that APK at the
 * url. The JVM's hosts file (-Djdk.net.hosts.file) points updates.example at its address.
 *
 * Start: java com.galnodex.stubs.UpdateServerStandIn ADDRESS PORT VERSION APKFILE (see README).
 */
public class UpdateServerStandIn {
    final HttpServer mServer;
    String mVersion = "";
    byte[] mApk = new byte[0];

    public UpdateServerStandIn(String address, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 16);
        mServer.createContext("/MediaSync/app/", this::OnHttp);
    }

    public static void main(String[] args) throws Exception {
        UpdateServerStandIn server = new UpdateServerStandIn(args[0], Integer.parseInt(args[1]));
        server.Offer(args[2], Files.readAllBytes(Paths.get(args[3])));
        server.Start();
        System.out.println("update server stand-in on " + args[0] + ":" + args[1] + " offering " + args[2]);
    }

    /** The APK that it holds, of this version. */
    public synchronized void Offer(String version, byte[] apk) {
        mVersion = version;
        mApk = apk;
    }

    public void Start() {
        mServer.start();
    }

    public void Stop() {
        mServer.stop(0);
    }

    /** Compares dotted version numbers: 1.0.10 is newer than 1.0.9. */
    static int Compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length && pa[i].matches("\\d+") ? Integer.parseInt(pa[i]) : 0;
            int vb = i < pb.length && pb[i].matches("\\d+") ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    synchronized void OnHttp(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String apkPath = "/MediaSync/app/mediasync-" + mVersion + ".apk";
            if (path.equals("/MediaSync/app/check") && "POST".equals(exchange.getRequestMethod())) {
                String query = exchange.getRequestURI().getQuery();
                String vtype = "", vcode = "";
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv[0].equals("vtype")) vtype = kv.length > 1 ? kv[1] : "";
                    if (kv[0].equals("vcode")) vcode = kv.length > 1 ? kv[1] : "";
                }
                JSONObject reply = new JSONObject();
                if (vtype.equals("apk") && mApk.length > 0 && Compare(mVersion, vcode) > 0) {
                    reply.put("status", 1)
                            .put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + apkPath)
                            .put("vcode", mVersion)
                            .put("size", mApk.length);
                } else {
                    reply.put("status", 0);
                }
                DeviceStandIn.Send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(apkPath) && mApk.length > 0) {
                DeviceStandIn.Send(exchange, 200, "application/vnd.android.package-archive", mApk);
            } else {
                DeviceStandIn.Send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            DeviceStandIn.Send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }
}
