package com.bravivik.presto.stubserver;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.bravivik.presto.stubserver.Http.Reply;
import com.bravivik.presto.stubserver.Http.Request;

/** Answers the media host: GET /MEDIA_ID gives media/MEDIA_ID or media/MEDIA_ID.EXT. */
final class MediaHost {

    private final DataStore store;

    MediaHost(DataStore store) {
        this.store = store;
    }

    Reply handle(Request req) throws IOException {
        if (!req.method.equals("GET") && !req.method.equals("HEAD")) {
            return Http.methodNotAllowed("GET, HEAD");
        }
        String id = req.path.startsWith("/") ? req.path.substring(1) : req.path;
        Path file = find(id);
        if (file == null) {
            return Http.notFound("media " + id);
        }
        return Http.file(req, file, false);
    }

    /** The media file for an id, or null. */
    Path find(String id) throws IOException {
        if (!DataStore.isSafeId(id)) {
            return null;
        }
        Path dir = store.media();
        if (!Files.isDirectory(dir)) {
            return null;
        }
        Path exact = dir.resolve(id);
        if (Files.isRegularFile(exact)) {
            return exact;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                if (Files.isRegularFile(p) && DataStore.baseName(p).equals(id)) {
                    return p;
                }
            }
        }
        return null;
    }
}
