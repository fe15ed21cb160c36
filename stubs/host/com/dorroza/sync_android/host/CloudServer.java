// Stands in for the Dropbox, Evernote and OneNote servers: one local server, started inside the
// test's JVM, that answers the few endpoints the app's upload services call and keeps what they
// send in memory.
package com.dorroza.sync_android.host;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Dropbox (api/content.dropboxapi.com) and OneNote (www.onenote.com) are served over HTTPS on
 * 127.0.0.1:443, with the key in local-server.p12; the Evernote note store is plain HTTP on a free
 * port of 127.0.0.1, at noteStoreUrl().
 */
public class CloudServer {

    /** Dropbox files by path, e.g. "/Page 1.pdf". */
    public final Map<String, byte[]> dropboxFiles = new ConcurrentHashMap<>();
    /** Evernote notebooks; a test may add one before a run. */
    public final List<Notebook> notebooks = new CopyOnWriteArrayList<>();
    public final List<Note> notes = new CopyOnWriteArrayList<>();
    /** When set, every note is refused with this code, e.g. QUOTA_REACHED for an account over its quota. */
    public volatile EDAMErrorCode noteRefusal;
    /** One map per OneNote page: part name ("Presentation", "image1") to the part's bytes. */
    public final List<Map<String, byte[]>> oneNotePages = new CopyOnWriteArrayList<>();

    private HttpsServer mHttpsServer;
    private HttpServer mNoteStoreServer;

    public static CloudServer start() throws Exception {
        CloudServer server = new CloudServer();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream stream = CloudServer.class.getResourceAsStream("/local-server.p12")) {
            keyStore.load(stream, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, "changeit".toCharArray());
        // SunJSSE is named because Robolectric may have put Conscrypt first. That is not enough: while
        // Conscrypt is installed, SunJSSE's TLS classes fail to initialize (Conscrypt rejects the binary
        // EC curves), so a Robolectric test using this server runs with @ConscryptMode(OFF).
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);

        server.mHttpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        server.mHttpsServer.createContext("/2/files/get_metadata", server::getMetadata);
        server.mHttpsServer.createContext("/2/files/upload", server::upload);
        server.mHttpsServer.createContext("/api/v1.0/pages", server::createPage);
        server.mHttpsServer.start();

        server.mNoteStoreServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.mNoteStoreServer.createContext("/", server::noteStore);
        server.mNoteStoreServer.start();
        return server;
    }

    public String noteStoreUrl() {
        return "http://127.0.0.1:" + mNoteStoreServer.getAddress().getPort() + "/shard/s1/notestore";
    }

    public void stop() {
        mHttpsServer.stop(0);
        mNoteStoreServer.stop(0);
    }

    /* Dropbox */
    private void getMetadata(HttpExchange exchange) throws IOException {
        String path = jsonPath(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (dropboxFiles.containsKey(path)) {
            answer(exchange, 200, metadata(path));
        } else {
            answer(exchange, 409, "{\"error_summary\":\"path/not_found/.\","
                    + "\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
        }
    }

    /**
     * Neither Dropbox endpoint here reads the Authorization header, unlike Dropbox, which refuses
     * a request without a valid access token.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String path = jsonPath(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        dropboxFiles.put(path, exchange.getRequestBody().readAllBytes());
        answer(exchange, 200, metadata(path));
    }

    private String metadata(String path) {
        String time = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        // Every file and every upload gets the same fixed rev, unlike Dropbox, which gives each
        // stored revision its own rev.
        return "{\".tag\":\"file\",\"name\":\"" + quote(path.substring(path.lastIndexOf('/') + 1))
                + "\",\"id\":\"id:" + Integer.toHexString(path.hashCode()) + "\",\"client_modified\":\"" + time
                + "\",\"server_modified\":\"" + time + "\",\"rev\":\"0123456789\",\"size\":"
                + dropboxFiles.get(path).length + "}";
    }

    private static String jsonPath(String json) throws IOException {
        JsonParser parser = new JsonFactory().createParser(json);
        while (parser.nextToken() != null) {
            if (parser.getCurrentToken() == JsonToken.VALUE_STRING && "path".equals(parser.getCurrentName())) {
                return parser.getText();
            }
        }
        return null;
    }

    private static String quote(String text) {
        return new String(JsonStringEncoder.getInstance().quoteAsString(text));
    }

    /* OneNote */
    private void createPage(HttpExchange exchange) throws IOException {
        // The body is read first in every case: answering before it is read breaks the connection.
        // ISO-8859-1 maps each byte to one char, so the PNG bytes survive the split.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any token after "Bearer" is accepted, unlike OneNote, which checks that the token is
        // valid.
        if (authorization == null || !authorization.matches("Bearer \\S+")) {
            answer(exchange, 401, "");
            return;
        }

        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"") + 6;
            if (headersEnd < 0 || nameStart < 6) {
                continue;
            }
            String name = part.substring(nameStart, part.indexOf('"', nameStart));
            parts.put(name, part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        oneNotePages.add(parts);

        String page = "https://www.onenote.com/pages/" + oneNotePages.size();
        answer(exchange, 201, "{\"links\":{\"oneNoteClientUrl\":{\"href\":\"onenote:" + page + "\"},"
                + "\"oneNoteWebUrl\":{\"href\":\"" + page + "\"}}}");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /* Evernote: a Thrift call's arguments are field 1, the token, and field 2, the Note or Notebook. */
    private void noteStore(HttpExchange exchange) throws IOException {
        BufferTransport transport = new BufferTransport(exchange.getRequestBody().readAllBytes());
        TBinaryProtocol protocol = new TBinaryProtocol(transport);
        try {
            TMessage call = protocol.readMessageBegin();
            Note note = new Note();
            Notebook notebook = new Notebook();
            protocol.readStructBegin();
            // The token in field 1 is skipped, so any token is accepted, unlike Evernote, whose
            // note store rejects an invalid one.
            for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin()) {
                if (field.id == 2 && call.name.equals("createNote")) {
                    note.read(protocol);
                } else if (field.id == 2 && call.name.equals("createNotebook")) {
                    notebook.read(protocol);
                } else {
                    TProtocolUtil.skip(protocol, field.type);
                }
            }

            protocol.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
            protocol.writeStructBegin(new TStruct(call.name + "_result"));
            // Every call other than listNotebooks and createNotebook is answered as if it were
            // createNote, unlike Evernote, whose note store gives each of its other calls its own
            // result.
            if (call.name.equals("listNotebooks")) {
                protocol.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
                protocol.writeListBegin(new TList(TType.STRUCT, notebooks.size()));
                for (Notebook each : notebooks) {
                    each.write(protocol);
                }
            } else if (call.name.equals("createNotebook")) {
                notebook.setGuid(UUID.randomUUID().toString());
                notebooks.add(notebook);
                protocol.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
                notebook.write(protocol);
            } else if (noteRefusal != null || !note.isSetNotebookGuid()) {
                EDAMUserException exception = new EDAMUserException(noteRefusal != null ? noteRefusal : EDAMErrorCode.DATA_REQUIRED);
                exception.setParameter("Note.notebookGuid");
                protocol.writeFieldBegin(new TField("userException", TType.STRUCT, (short) 1));
                exception.write(protocol);
            } else {
                note.setGuid(UUID.randomUUID().toString());
                notes.add(note);
                protocol.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
                note.write(protocol);
            }
            protocol.writeFieldStop();
        } catch (TException exception) {
            throw new IOException(exception);
        }

        send(exchange, 200, "application/x-thrift", transport.out.toByteArray());
    }

    private static class BufferTransport extends TTransport {
        private final ByteArrayInputStream in;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        BufferTransport(byte[] request) {
            in = new ByteArrayInputStream(request);
        }

        public boolean isOpen() { return true; }

        public void open() { }

        public void close() { }

        public int read(byte[] buffer, int offset, int length) { return in.read(buffer, offset, length); }

        public void write(byte[] buffer, int offset, int length) { out.write(buffer, offset, length); }
    }
}
