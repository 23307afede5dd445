/*
 * Loads an SRT-style subtitle file into Line records sorted by start time, then tracks which of
 * them cover the current playback time. The constructor reads blocks of an index line, a timing
 * line with two h:m:s,ms stamps converted to microseconds, and text up to a blank line. updateTime
 * drops lines that have ended and adds lines that have started, reporting whether the visible set
 * changed, and getCurrentLines and getCurrentMergedLine read that set.
 */
package sk.garrizo.artcodeapps.synclib.service.android;

import android.text.Html;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitlesTrack {
    /**
     * Groups are hours, minutes, seconds and milliseconds.
     */
    private static final Pattern timePattern = Pattern.compile("(\\d+):(\\d+):(\\d+),(\\d+)");

    private final ArrayList<Line> lines = new ArrayList<>();
    private long currentTime = 0;
    /**
     * Line does not override equals or hashCode, so membership is by identity.
     */
    private final Set<Line> currentLines = new HashSet<>();

    public SubtitlesTrack(String filePath) throws IOException {
        Scanner scanner = null;
        try {
            scanner = new Scanner(new BufferedInputStream(new FileInputStream(filePath)));
            while (scanner.hasNextLine()) {
                // The number stays -1 when the first line of a block is not an integer.
                int lineNumber = -1;
                try {
                    lineNumber = Integer.parseInt(removeBOM(scanner.nextLine()));
                } catch (NumberFormatException e) {
                    // ignore
                }

                if (scanner.hasNextLine()) {
                    String line = removeBOM(scanner.nextLine());
                    int i = 0;
                    Matcher m = timePattern.matcher(line);
                    long startTime = 0;
                    long endTime = 0;
                    while (m.find()) {
                        i++;
                        // For example, 00:01:02,500 gives 60000000 + 2000000 + 500000 = 62500000
                        // microseconds; the last group is taken as milliseconds.
                        long time = Long.parseLong(m.group(1)) * 1_000_000L * 3600L
                                + Long.parseLong(m.group(2)) * 1_000_000L * 60L
                                + Long.parseLong(m.group(3)) * 1_000_000L
                                + Long.parseLong(m.group(4)) * 1000L;
                        if (i == 1)
                            startTime = time;
                        else
                            endTime = time;
                        if (i >= 2)
                            break;
                    }
                    // With fewer than two stamps, the block is skipped and the next line read is
                    // taken as a new index line.
                    if (i < 2)
                        continue;

                    StringBuilder text = new StringBuilder();
                    // Text ends at an empty line or at end of file, and multiple lines are joined
                    // with newlines.
                    while (scanner.hasNextLine()) {
                        line = removeBOM(scanner.nextLine());
                        if (line.isEmpty())
                            break;
                        if (text.length() > 0)
                            text.append("\n");
                        text.append(line);
                    }

                    lines.add(new Line(lineNumber, startTime, endTime, text.toString()));
                }
            }
            // The sort uses compareTo, so lines are ordered by start time only.
            Collections.sort(lines);
        } finally {
            if (scanner != null)
                scanner.close();
        }
    }

    /**
     * A line is active while startAt <= time < endAt, so one with an end of 3 s disappears at
     * exactly 3 s; every call scans the whole list, and lines leave the set only by their end
     * time.
     */
    public boolean updateTime(long time) {
        currentTime = time;
        Set<Line> toRemove = new HashSet<>();
        for (Line line : currentLines) {
            if (line.getEndAt() <= currentTime)
                toRemove.add(line);
        }

        boolean changed = false;
        for (Line line : toRemove) {
            currentLines.remove(line);
            changed = true;
        }

        for (Line line : lines) {
            if (line.getStartAt() <= currentTime && line.getEndAt() > currentTime
                    && !currentLines.contains(line)) {
                currentLines.add(line);
                changed = true;
            }
        }

        return changed;
    }

    public List<Line> getCurrentLines() {
        // A copy taken from a HashSet, so its order is not defined.
        return new ArrayList<>(currentLines);
    }

    /**
     * With no active lines, this returns startAt -1, endAt 0 and empty text; otherwise it spans
     * the earliest start to the latest end.
     */
    public Line getCurrentMergedLine() {
        StringBuilder text = new StringBuilder();
        long startAt = -1;
        long endAt = 0;
        for (Line line : currentLines) {
            startAt = startAt < 0 ? line.getStartAt() : Math.min(line.getStartAt(), startAt);
            endAt = Math.max(line.getEndAt(), endAt);
            if (text.length() > 0)
                text.append("\n");
            text.append(line.getText());
        }

        return new Line(-1, startAt, endAt, text.toString());
    }

    private String removeBOM(String s) {
        if (s == null)
            return "";
        // Every line read is stripped of the byte order mark, not only the first line of the file.
        return s.replace("\uFEFF", "");
    }

    public static class Line implements Comparable<Line> {
        private final int number;
        private final long startAt;
        private final long endAt;
        private final String text;

        public Line(int number, long startAt, long endAt, String text) {
            this.number = number;
            this.startAt = startAt;
            this.endAt = endAt;
            this.text = text;
        }

        @Override
        public int compareTo(Line another) {
            // Lines with equal start times compare as equal here, even though equals is still
            // identity.
            return Long.compare(startAt, another.startAt);
        }

        public int getNumber() {
            return number;
        }

        public long getStartAt() {
            return startAt;
        }

        public long getEndAt() {
            return endAt;
        }

        public String getText() {
            return text;
        }

        public boolean isEmpty() {
            return text == null || text.isEmpty();
        }

        public CharSequence getSpannedText() {
            // Parses the text as HTML, so tags in subtitle text become formatting spans.
            return isEmpty() ? "" : Html.fromHtml(text);
        }
    }
}
