package com.calteto.helloworld;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Makes the bundled station file src/main/assets/data/stations.dat from the readable list
 * src/main/data/stations.tsv (tab-separated, one station a line after the header; genres get the
 * ids and names of their stations' rows). The file is SaveData serialized, then signed by
 * nativeSign(..., true)[4], as StationsFileManager saves it. Run by hand:
 * mvn test -Dtest=StationsFileMaker
 */
@RunWith(RobolectricTestRunner.class)
public class StationsFileMaker {

    @Test
    public void make() throws Exception {
        SaveData saveData = new SaveData();
        List<String> lines = Files.readAllLines(Paths.get("src/main/data/stations.tsv"), UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            // id genre genreName name nameAdjunct country city language stationWebsiteURL
            // googlePlayId offlineReason url streamType bitrate samplerate channels isStreamTitle
            String[] f = line.split("\t", -1);
            int genre = Integer.parseInt(f[1]);
            if (!saveData.genres.containsKey(genre)) {
                Genres1 genres1 = new Genres1();
                genres1.id = genre;
                genres1.name = f[2];
                saveData.genres.put(genre, genres1);
                saveData.stationsAtGenres.genres.put(genre, new ArrayList<Integer>());
            }
            Station station = new Station();
            station.id = Integer.parseInt(f[0]);
            station.genre = genre;
            station.name = f[3];
            station.nameAdjunct = f[4];
            station.country = f[5];
            station.city = f[6];
            station.language = f[7];
            station.stationWebsiteURL = f[8];
            station.googlePlayId = f[9];
            station.offlineReason = f[10];
            StreamUrls streamUrls = new StreamUrls();
            streamUrls.url = f[11];
            streamUrls.streamType = f[12];
            streamUrls.bitrate = Integer.parseInt(f[13]);
            streamUrls.samplerate = Integer.parseInt(f[14]);
            streamUrls.channels = Integer.parseInt(f[15]);
            streamUrls.isStreamTitle = f[16].equals("1");
            streamUrls.mainStream = true;
            streamUrls.referer = "";
            streamUrls.userAgent = "";
            station.streamUrls.put(0, streamUrls);
            station.isStreamTitle = streamUrls.isStreamTitle ? 1 : 0;
            saveData.stations.put(station.id, station);
            saveData.stationsAtGenres.genres.get(genre).add(station.id);
        }
        byte[] signed = (byte[]) new MainActivity().nativeSign(null, 0, 0, 0, 0, 0, 0, StaticUtils.serialize(saveData), true)[4];
        Files.write(Paths.get("src/main/assets/data/stations.dat"), signed);
    }
}
