/*
 * Stand-in for the OCR engine's Java API (com.googlecode.tesseract.android.TessBaseAPI), whose
 * native library cannot load on a JVM. Only the members the app calls (ocr/TextRecogniser.kt),
 * written from those calls. Recognition is handed on to the `tesseract` command-line program when
 * it is installed (Debian: tesseract-ocr); without it nothing is recognised: the text is empty and
 * the confidence 0.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TessBaseAPI {

    private static final String TAG = "TessBaseAPI";

    /** Engine mode: the LSTM recogniser only. */
    public static final int OEM_LSTM_ONLY = 1;

    /** Variable name: characters that may be recognised. */
    public static final String VAR_CHAR_WHITELIST = "tessedit_char_whitelist";

    public static final class PageSegMode {
        /** Automatic page segmentation. */
        public static final int PSM_AUTO = 3;

        private PageSegMode() {
        }
    }

    public static final class PageIteratorLevel {
        /** A block of text: a column or a paragraph group. */
        public static final int RIL_BLOCK = 0;

        private PageIteratorLevel() {
        }
    }

    private String dataPath;
    private String initLanguages = "";
    private int ocrEngineMode = OEM_LSTM_ONLY;
    private int pageSegMode = PageSegMode.PSM_AUTO;
    private boolean debug;
    private final Map<String, String> variables = new HashMap<>();
    private Bitmap image;
    private Rect rectangle;
    private Recognition recognition;
    private volatile Process running;

    /**
     * @param datapath the folder that holds the {@code tessdata} folder
     * @param language language codes joined with '+', e.g. "eng+deu"
     * @return false when the language is empty or one of its trained data files is missing
     */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        this.dataPath = datapath;
        this.ocrEngineMode = ocrEngineMode;
        initLanguages = "";
        clear();
        if (datapath == null || language == null || language.isEmpty()) {
            return false;
        }
        File tessdata = new File(datapath, "tessdata");
        for (String code : language.split("\\+")) {
            if (!new File(tessdata, code + ".traineddata").isFile()) {
                Log.e(TAG, "No trained data for " + code + " in " + tessdata);
                return false;
            }
        }
        initLanguages = language;
        return true;
    }

    public String getInitLanguagesAsString() {
        return initLanguages;
    }

    public void setDebug(boolean enabled) {
        debug = enabled;
    }

    public int getPageSegMode() {
        return pageSegMode;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
        recognition = null;
    }

    public boolean setVariable(String var, String value) {
        variables.put(var, value);
        recognition = null;
        return true;
    }

    /** Drops the image and any results. */
    public void clear() {
        image = null;
        rectangle = null;
        recognition = null;
    }

    public void setImage(Bitmap bmp) {
        image = bmp;
        rectangle = null;
        recognition = null;
    }

    /** Restricts recognition to this part of the image. */
    public void setRectangle(Rect rect) {
        rectangle = rect == null ? null : new Rect(rect);
        recognition = null;
    }

    /** Recognises the image (or its rectangle); null when no image is set. */
    public String getHOCRText(int page) {
        Recognition r = recognise();
        return r == null ? null : r.hocr;
    }

    public String getUTF8Text() {
        Recognition r = recognise();
        return r == null ? null : r.text;
    }

    /** Mean confidence of the recognised words, 0..100. */
    public int meanConfidence() {
        Recognition r = recognise();
        return r == null ? 0 : r.meanConfidence;
    }

    public ResultIterator getResultIterator() {
        Recognition r = recognise();
        return r == null ? null : new ResultIterator(r.blocks);
    }

    /** Interrupts a recognition running on another thread. */
    public void stop() {
        Process p = running;
        if (p != null) {
            p.destroy();
        }
    }

    /** Frees the engine; init() must be called again before it is used. */
    public void end() {
        stop();
        clear();
        initLanguages = "";
    }

    private synchronized Recognition recognise() {
        if (image == null) {
            return null;
        }
        if (recognition == null) {
            recognition = runTesseract(crop());
        }
        return recognition;
    }

    private Bitmap crop() {
        if (rectangle == null) {
            return image;
        }
        Rect r = new Rect(rectangle);
        if (!r.intersect(0, 0, image.getWidth(), image.getHeight()) || r.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(image, r.left, r.top, r.width(), r.height());
    }

    private Recognition runTesseract(Bitmap bitmap) {
        Recognition empty = new Recognition("", emptyHocr(), 0, new ArrayList<>());
        String program = findProgram();
        if (bitmap == null || program == null || initLanguages.isEmpty()) {
            return empty;
        }
        File dir = null;
        try {
            dir = Files.createTempDirectory("ocr").toFile();
            File input = new File(dir, "image.png");
            try (OutputStream out = new FileOutputStream(input)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            File outBase = new File(dir, "out");
            List<String> command = new ArrayList<>();
            command.add(program);
            command.add(input.getAbsolutePath());
            command.add(outBase.getAbsolutePath());
            command.add("--tessdata-dir");
            command.add(new File(dataPath, "tessdata").getAbsolutePath());
            command.add("-l");
            command.add(initLanguages);
            command.add("--oem");
            command.add(String.valueOf(ocrEngineMode));
            command.add("--psm");
            command.add(String.valueOf(pageSegMode));
            for (Map.Entry<String, String> v : variables.entrySet()) {
                command.add("-c");
                command.add(v.getKey() + "=" + v.getValue());
            }
            // the outputs as variables: the named configs (txt, hocr, tsv) live beside the
            // system's trained data, not in the app's tessdata folder
            for (String output : new String[]{"txt", "hocr", "tsv"}) {
                command.add("-c");
                command.add("tessedit_create_" + output + "=1");
            }
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "log.txt"));
            // one thread: the app recognises one small image at a time, and OpenMP's waiting
            // threads slow the program down many times over on a busy machine
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = builder.start();
            running = p;
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroy();
            }
            running = null;
            File txt = new File(dir, "out.txt");
            if (p.exitValue() != 0 || !txt.isFile()) {
                if (debug) {
                    Log.e(TAG, "tesseract failed: " + read(new File(dir, "log.txt")));
                }
                return empty;
            }
            // the command line ends each page with a form feed, which the engine's own text has not
            return parse(read(txt).replace("\f", ""), read(new File(dir, "out.hocr")), read(new File(dir, "out.tsv")));
        } catch (IOException | IllegalThreadStateException e) {
            Log.e(TAG, "tesseract failed", e);
            return empty;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return empty;
        } finally {
            running = null;
            deleteAll(dir);
        }
    }

    /**
     * Mean word confidence and one entry per block from tesseract's TSV output (level, page,
     * block, paragraph, line, word, left, top, width, height, conf, text).
     */
    private static Recognition parse(String text, String hocr, String tsv) {
        List<ResultIterator.Block> blocks = new ArrayList<>();
        Map<Integer, StringBuilder> blockTexts = new HashMap<>();
        Map<Integer, float[]> blockConfidence = new HashMap<>();
        float sum = 0;
        int words = 0;
        int lastLine = -1;
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("\\d+")) {
                continue;
            }
            int level = Integer.parseInt(c[0]);
            int block = Integer.parseInt(c[2]);
            if (level == 2) {
                int left = Integer.parseInt(c[6]);
                int top = Integer.parseInt(c[7]);
                blocks.add(new ResultIterator.Block(block, new Rect(left, top,
                        left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]))));
            } else if (level == 5) {
                float conf = Float.parseFloat(c[10]);
                if (conf < 0) {
                    continue;
                }
                sum += conf;
                words++;
                StringBuilder b = blockTexts.computeIfAbsent(block, k -> new StringBuilder());
                int line = Integer.parseInt(c[3]) * 10000 + Integer.parseInt(c[4]);
                if (b.length() > 0) {
                    b.append(line == lastLine ? ' ' : '\n');
                }
                lastLine = line;
                b.append(c[11]);
                float[] bc = blockConfidence.computeIfAbsent(block, k -> new float[2]);
                bc[0] += conf;
                bc[1]++;
            }
        }
        for (ResultIterator.Block b : blocks) {
            StringBuilder t = blockTexts.get(b.number);
            float[] bc = blockConfidence.get(b.number);
            b.text = t == null ? "" : t.toString();
            b.confidence = bc == null ? 0 : bc[0] / bc[1];
        }
        int mean = words == 0 ? 0 : Math.round(sum / words);
        return new Recognition(text, hocr, mean, blocks);
    }

    private static String emptyHocr() {
        return "<div class='ocr_page' id='page_1' title='image \"\"; bbox 0 0 0 0; ppageno 0'>\n</div>\n";
    }

    private static String findProgram() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, "tesseract");
            if (f.isFile() && f.canExecute()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    private static String read(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void deleteAll(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }

    private static final class Recognition {
        final String text;
        final String hocr;
        final int meanConfidence;
        final List<ResultIterator.Block> blocks;

        Recognition(String text, String hocr, int meanConfidence, List<ResultIterator.Block> blocks) {
            this.text = text;
            this.hocr = hocr;
            this.meanConfidence = meanConfidence;
            this.blocks = blocks;
        }
    }
}
