// Stand-in for the app's backend, which can't be had: serves the files of a folder with okhttp's
// MockWebServer on 127.0.0.1. GET /<path> answers the file <folder>/<path>, 404 when there is none.
package backend;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class Backend extends Dispatcher {

    private final File folder;

    private Backend(File folder) {
        this.folder = folder;
    }

    public static MockWebServer start(File folder, int port) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Backend(folder));
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        File file = new File(folder, request.getPath().substring(1));
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
