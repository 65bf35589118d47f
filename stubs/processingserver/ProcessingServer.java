// Stand-in for the photo processing service behind Application.getServiceUrl: the device-token,
// thumbnail upload, job poll and feature-version endpoints this app calls, served on a loopback
// port. Each uploaded thumbnail is analysed for real: its rank from its sharpness and contrast,
// its straighten angle from the slant of its strongest edges, its crop from where its detail lies
// and its scene tags from its dominant colours. Start it and point pref_service_url at getUrl().
package processingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/**
 * Issues device tokens and runs thumbnail analysis jobs over a loopback HTTP server that the
 * constructor starts on a free port. A client first POSTs a device id to get a token, then sends
 * it as "Token <token>" on every jobs request. An upload decodes the body, queues analyse on the
 * single worker thread and answers with a job id. Polling that id reports processing until its
 * Future is done, then completed with the result, or failed if the analysis threw. Tokens, jobs
 * and upload names sit in concurrent collections that the server's handler threads share.
 */
public class ProcessingServer {
    /** The versions of the server's three features, as the version endpoint and each result tell. */
    private static final int EDITS_VERSION = 2, RANK_VERSION = 3, TAGS_VERSION = 2;

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Future<JSONObject>> jobs = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    private final List<String> uploads = new CopyOnWriteArrayList<>();

    public ProcessingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/devices/", this::device);
        server.createContext("/api/v1/jobs/", this::job);
        server.start();
    }

    /** The base URL for pref_service_url. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The file names of the thumbnails uploaded so far, in order. */
    public List<String> getUploads() {
        return new ArrayList<>(uploads);
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    /** POST /api/v1/devices/ {"device_id"}: a new token for the device. */
    private void device(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, new JSONObject().put("status", "error"));
                return;
            }
            new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getString("device_id");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            reply(exchange, 201, new JSONObject().put("token", token));
        } catch (JSONException e) {
            reply(exchange, 400, "{\"status\":\"error\"}");
        }
    }

    /**
     * PUT /api/v1/jobs/upload/<name>: a new job for the thumbnail; GET /api/v1/jobs/<id>: the job's
     * state; GET /api/v1/jobs/?includeTaskInfo=true: the feature versions. All need a device token.
     */
    private void job(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Token ") || !tokens.contains(auth.substring(6))) {
                reply(exchange, 401, new JSONObject().put("status", "error").put("detail", "invalid token"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            String rest = path.substring("/api/v1/jobs/".length());
            if ("PUT".equals(exchange.getRequestMethod()) && rest.startsWith("upload/") && rest.length() > 7) {
                upload(exchange, rest.substring(7), query);
            } else if ("GET".equals(exchange.getRequestMethod()) && rest.isEmpty() && query.contains("includeTaskInfo=true")) {
                reply(exchange, 200, new JSONObject().put("status", "success")
                        .put("result", new JSONObject().put("info", versions(true, true, true))));
            } else if ("GET".equals(exchange.getRequestMethod()) && !rest.isEmpty() && !rest.contains("/")) {
                poll(exchange, rest);
            } else {
                reply(exchange, 404, new JSONObject().put("status", "error"));
            }
        } catch (JSONException e) {
            reply(exchange, 500, "{\"status\":\"error\"}");
        }
    }

    private void upload(HttpExchange exchange, String name, String query) throws IOException, JSONException {
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
        if (image == null) {
            reply(exchange, 400, new JSONObject().put("status", "error").put("detail", "not an image"));
            return;
        }
        // calculateX=false leaves that feature out of the job
        final boolean edits = !query.contains("calculateEdits=false");
        final boolean rank = !query.contains("calculateRank=false");
        final boolean tags = !query.contains("calculateClassTags=false");
        uploads.add(name);
        String id = UUID.randomUUID().toString();
        jobs.put(id, workers.submit(() -> analyse(image, edits, rank, tags)));
        reply(exchange, 201, new JSONObject().put("status", "success").put("id", id));
    }

    private void poll(HttpExchange exchange, String id) throws IOException, JSONException {
        Future<JSONObject> job = jobs.get(id);
        if (job == null) {
            reply(exchange, 404, new JSONObject().put("status", "error").put("detail", "no such job"));
        } else if (!job.isDone()) {
            reply(exchange, 200, new JSONObject().put("status", "processing").put("id", id));
        } else {
            try {
                reply(exchange, 200, new JSONObject().put("status", "completed").put("id", id).put("result", job.get()));
            } catch (Exception e) {
                reply(exchange, 200, new JSONObject().put("status", "failed").put("id", id));
            }
        }
    }

    private static JSONObject versions(boolean edits, boolean rank, boolean tags) throws JSONException {
        JSONObject info = new JSONObject();
        if (edits) info.put("edits", new JSONObject().put("version", EDITS_VERSION));
        if (rank) info.put("rank", new JSONObject().put("version", RANK_VERSION));
        if (tags) info.put("tags", new JSONObject().put("version", TAGS_VERSION));
        return info;
    }

    private static JSONObject analyse(BufferedImage image, boolean edits, boolean rank, boolean tags) throws JSONException {
        int w = image.getWidth(), h = image.getHeight();
        double[][] lum = new double[h][w];
        double sum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                lum[y][x] = 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
                sum += lum[y][x];
            }
        }
        JSONObject result = new JSONObject();
        if (rank) {
            double mean = sum / (w * h), variance = 0, laplacian = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    variance += (lum[y][x] - mean) * (lum[y][x] - mean);
                    if (x > 0 && y > 0 && x < w - 1 && y < h - 1) {
                        laplacian += Math.abs(4 * lum[y][x] - lum[y - 1][x] - lum[y + 1][x] - lum[y][x - 1] - lum[y][x + 1]);
                    }
                }
            }
            double contrast = Math.min(1, Math.sqrt(variance / (w * h)) / 80);
            double sharpness = Math.min(1, laplacian / ((w - 2) * (h - 2)) / 12);
            result.put("rank", new JSONObject().put("value", round(0.6 * sharpness + 0.4 * contrast, 1000))
                    .put("fscore", round(sharpness, 1000)));
        }
        if (edits) {
            result.put("edits", edits(image, w, h));
        }
        if (tags) {
            result.put("classes", new JSONObject().put("tags", colourTags(image)));
        }
        result.put("info", versions(edits, rank, tags));
        return result;
    }

    /**
     * The straighten angle undoes the mean slant (within 15 degrees of level or upright) of the
     * strong edges, weighted by their strength; the crop is the box of the strong edges with a
     * margin of 5%, the whole frame when there are none. An edge is where any colour channel
     * changes, its Sobel gradient taken in the channel that changes most.
     */
    private static JSONObject edits(BufferedImage image, int w, int h) throws JSONException {
        double[][] gx = new double[h][w], gy = new double[h][w];
        double max = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                for (int shift = 0; shift <= 16; shift += 8) {
                    int[] c = new int[9];
                    for (int i = 0; i < 9; i++) {
                        c[i] = (image.getRGB(x + i % 3 - 1, y + i / 3 - 1) >> shift) & 0xff;
                    }
                    double cx = (c[2] + 2 * c[5] + c[8]) - (c[0] + 2 * c[3] + c[6]);
                    double cy = (c[6] + 2 * c[7] + c[8]) - (c[0] + 2 * c[1] + c[2]);
                    if (Math.hypot(cx, cy) > Math.hypot(gx[y][x], gy[y][x])) {
                        gx[y][x] = cx;
                        gy[y][x] = cy;
                    }
                }
                max = Math.max(max, Math.hypot(gx[y][x], gy[y][x]));
            }
        }
        double threshold = Math.max(60, 0.35 * max);
        int left = w, top = h, right = -1, bottom = -1;
        double slant = 0, weight = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                double m = Math.hypot(gx[y][x], gy[y][x]);
                if (m < threshold) {
                    continue;
                }
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                // the edge runs across its gradient; fold its direction to the nearest axis
                double direction = Math.toDegrees(Math.atan2(gy[y][x], gx[y][x])) + 90;
                double off = direction - 90 * Math.round(direction / 90);
                if (Math.abs(off) <= 15) {
                    slant += off * m;
                    weight += m;
                }
            }
        }
        double angle = weight > 0 ? -slant / weight : 0;
        double cropX = 0, cropY = 0, cropW = 1, cropH = 1;
        if (right >= left) {
            double marginX = 0.05 * w, marginY = 0.05 * h;
            cropX = Math.max(0, left - marginX) / w;
            cropY = Math.max(0, top - marginY) / h;
            cropW = Math.min(w, right + 1 + marginX) / w - cropX;
            cropH = Math.min(h, bottom + 1 + marginY) / h - cropY;
        }
        return new JSONObject().put("auto_straighten_angle", round(angle, 10))
                .put("auto_crop_xoffset_normalised", round(cropX, 1000))
                .put("auto_crop_yoffset_normalised", round(cropY, 1000))
                .put("auto_crop_width_normalised", round(cropW, 1000))
                .put("auto_crop_height_normalised", round(cropH, 1000));
    }

    /** The names of the colours that cover at least a fifth of the picture, most covering first. */
    private static JSONArray colourTags(BufferedImage image) {
        String[] names = { "red", "orange", "yellow", "green", "blue", "purple", "black", "white", "grey" };
        int[] counts = new int[names.length];
        float[] hsb = new float[3];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                java.awt.Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, hsb);
                float hue = hsb[0] * 360;
                int bucket;
                if (hsb[2] < 0.2f) bucket = 6;
                else if (hsb[1] < 0.2f) bucket = hsb[2] > 0.8f ? 7 : 8;
                else if (hue < 15 || hue >= 345) bucket = 0;
                else if (hue < 45) bucket = 1;
                else if (hue < 70) bucket = 2;
                else if (hue < 170) bucket = 3;
                else if (hue < 260) bucket = 4;
                else bucket = 5;
                counts[bucket]++;
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            if (counts[i] * 5 >= image.getWidth() * image.getHeight()) {
                order.add(i);
            }
        }
        order.sort((a, b) -> counts[b] - counts[a]);
        JSONArray tags = new JSONArray();
        for (int i : order) {
            tags.put(names[i]);
        }
        return tags;
    }

    private static double round(double value, double scale) {
        return Math.round(value * scale) / scale;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        reply(exchange, code, body.toString());
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
