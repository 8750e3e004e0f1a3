/*
 * Command-line example that downloads one resource and saves it to FILE. The first URL is the main
 * request and any further URLs are its mirrors. The download runs on the main thread, and then the
 * content buffer is written out whole. Last, it prints the downloaded and total byte counts, how
 * many fragments are still missing, and every counter.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import xyz.belretra.cbuffer.ContentBuffer;
import xyz.belretra.http.ContentFragments;
import xyz.belretra.http.HttpClient;
import xyz.belretra.http.HttpDownloader;
import xyz.belretra.http.HttpRequest;
import xyz.belretra.http.download.Counter;

/**
 * Downloads one resource from its mirrors into a file, then prints what came and the counters.
 * <p>
 * java -cp target/classes example/Download.java FILE URL [URL...]
 * </p>
 */
public class Download {
    public static void main(String[] args) throws Exception {
        // FILE and at least one URL are required; exit status 2 marks a usage error.
        if (args.length < 2) {
            System.err.println("usage: java -cp target/classes example/Download.java FILE URL [URL...]");
            System.exit(2);
        }
        HttpClient client = new HttpClient();
        HttpRequest[] mirrors = new HttpRequest[args.length - 2];
        for (int i = 2; i < args.length; i++) mirrors[i - 2] = client.createRequest(args[i]);
        HttpDownloader downloader = client.createDownloader(client.createRequest(args[1]), mirrors);
        // run blocks until the download ends, whatever happened, so the buffer and fragments read
        // below are final.
        downloader.run();

        ContentBuffer buffer = downloader.getContentBuffer();
        // Writes the whole buffer, from offset 0 up to the end of its furthest write.
        Files.write(Paths.get(args[0]), buffer.read(0, (int) buffer.getSize()));
        ContentFragments fragments = downloader.getFragments();
        System.out.println("downloaded " + fragments.getTotalDownloadedSize() + " of " + fragments.getTotalSize() + " bytes");
        System.out.println("fragments missing: " + fragments.getNotDownloaded().size());
        for (Map.Entry<String, Counter> e : downloader.getCounters().entrySet()) {
            System.out.println(e.getKey() + " = " + e.getValue().get());
        }
    }
}
