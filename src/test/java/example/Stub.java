/*
 * Starts a python3 script from stubs/ on a free port and returns the port once the script accepts
 * connections. The port is found by binding port 0 and closing the socket. The script's output is
 * discarded, and a shutdown hook stops it when the JVM exits. Polling tries up to 100 times, 100
 * ms apart, then throws.
 */
package example;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 测试用：在空闲端口启动 stubs/ 下的替身，测试进程退出时停止
 */
public final class Stub {

    public static int start(String script) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process process = new ProcessBuilder("python3", "stubs/" + script, String.valueOf(port))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(script + " did not start");
    }
}
