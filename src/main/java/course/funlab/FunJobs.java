/*
 * Runs either as a Hadoop tool or as two local commands. The prepare-image command turns a PNG or
 * JPEG into tab-separated pixel lines tagged with grid-cell coordinates, and the pixel job
 * averages those lines per cell. The maze job solves one maze per input line in a map-only pass.
 * solveMaze is shared by that mapper and the local solve-maze command. main picks a local command
 * by argument count and first word, and otherwise hands everything to ToolRunner, which calls run.
 */
package course.funlab;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

// MapReduce jobs for pixel stats and maze search.
public final class FunJobs extends Configured implements Tool {

    /**
     * Takes the five fields written by prepareImage (column, row, red, green, blue) and re-keys
     * them as "column,row" with "red,green,blue", so every pixel of one grid cell reaches the same
     * reduce call; any other field count fails the task.
     */
    public static final class PixelMapper extends Mapper<LongWritable, Text, Text, Text> {
        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException,
                InterruptedException {
            String[] parts = value.toString().split("\\t");
            if (parts.length != 5) {
                throw new IOException("Invalid pixel record");
            }
            context.write(
                    new Text(parts[0] + "," + parts[1]),
                    new Text(parts[2] + "," + parts[3] + "," + parts[4]));
        }
    }

    /**
     * Sums each channel in longs, then emits the rounded means plus the pixel count. For example,
     * values "10,20,30" and "11,20,30" give red 21/2 = 10.5, rounded to 11, so the output is
     * "11,20,30,2". count is never zero because a reduce call always receives at least one value.
     */
    public static final class PixelReducer extends Reducer<Text, Text, Text, Text> {
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
                InterruptedException {
            long red = 0;
            long green = 0;
            long blue = 0;
            long count = 0;
            for (Text value : values) {
                String[] parts = value.toString().split(",");
                red += Integer.parseInt(parts[0]);
                green += Integer.parseInt(parts[1]);
                blue += Integer.parseInt(parts[2]);
                count++;
            }
            context.write(key, new Text(Math.round((double) red / count) + ","
                    + Math.round((double) green / count) + "," + Math.round((double) blue / count) + ","
                    + count));
        }
    }

    public static final class MazeMapper extends Mapper<LongWritable, Text, Text, Text> {
        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException,
                InterruptedException {
            // The limit of 2 splits only at the first tab: the id comes before it and the maze
            // text after it, with rows separated by '/'.
            String[] parts = value.toString().split("\\t", 2);
            if (parts.length != 2) {
                throw new IOException("Invalid maze record");
            }
            context.write(new Text(parts[0]), new Text(solveMaze(parts[1].split("/"))));
        }
    }

    /**
     * Checks that rows and columns are each between 3 and 21, that rows are equal in length, that
     * only '#', '.', 'S' and 'E' appear, and that there is exactly one S and one E. It then runs a
     * breadth-first search over cells indexed as y*width+x and returns a one-line JSON result.
     */
    public static String solveMaze(String[] rows) throws IOException {
        int height = rows.length;
        int width = rows[0].length();
        if (height < 3 || height > 21 || width < 3 || width > 21) {
            throw new IOException("Maze dimensions");
        }
        int start = -1;
        int exit = -1;
        for (int y = 0; y < height; y++) {
            if (rows[y].length() != width) {
                throw new IOException("Maze shape");
            }
            for (int x = 0; x < width; x++) {
                char cell = rows[y].charAt(x);
                if ("#.SE".indexOf(cell) < 0) {
                    throw new IOException("Maze cell");
                }
                if (cell == 'S') {
                    if (start >= 0) {
                        throw new IOException("Two starts");
                    }
                    // For example, with width 5, the cell at x=3, y=2 is index 13.
                    start = y * width + x;
                }
                if (cell == 'E') {
                    if (exit >= 0) {
                        throw new IOException("Two exits");
                    }
                    exit = y * width + x;
                }
            }
        }
        if (start < 0 || exit < 0) {
            throw new IOException("Missing start/exit");
        }

        // Breadth-first search; -2 marks unvisited cells, -1 marks the start.
        int[] previous = new int[height * width];
        Arrays.fill(previous, -2);
        previous[start] = -1;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        List<Integer> visited = new ArrayList<>();
        int[] dx = {1, 0, -1, 0};
        int[] dy = {0, 1, 0, -1};
        while (!queue.isEmpty()) {
            int current = queue.remove();
            // Records cells in dequeue order, including the exit. The loop stops at the exit, so
            // cells still queued are left out of the list.
            visited.add(current);
            if (current == exit) {
                break;
            }
            for (int direction = 0; direction < 4; direction++) {
                // Decodes the index again; for example, 13 with width 5 gives x=3, y=2.
                int x = current % width + dx[direction];
                int y = current / width + dy[direction];
                // Cells are marked when they are enqueued, not when they are dequeued, so each
                // cell enters the queue at most once. The first path found to any cell is
                // therefore a shortest one.
                if (x >= 0 && x < width && y >= 0 && y < height && rows[y].charAt(x) != '#'
                        && previous[y * width + x] == -2) {
                    previous[y * width + x] = current;
                    queue.add(y * width + x);
                }
            }
        }
        List<Integer> path = new ArrayList<>();
        // Walks the predecessor links back from the exit until the start's -1 marker ends the
        // loop, then reverses the list to get start-to-exit order.
        if (previous[exit] != -2) {
            for (int cell = exit; cell >= 0; cell = previous[cell]) {
                path.add(cell);
            }
            Collections.reverse(path);
        }
        // steps counts moves, not cells: an S next to an E gives a two-cell path and 1 step. An
        // unreachable exit gives found false, steps -1 and an empty path. List.toString prints
        // arrays such as "[0, 1]".
        return "{\"found\":" + !path.isEmpty() + ",\"steps\":" + (path.isEmpty() ? -1 : path.size() - 1)
                + ",\"path\":" + path + ",\"visited\":" + visited + "}";
    }

    /**
     * Only grid sizes of 16, 32 or 64 are accepted. The input is read and checked first, and then
     * one line per pixel is written to outputPath.
     */
    private static void prepareImage(String inputPath, String outputPath, int grid)
            throws IOException {
        if (grid != 16 && grid != 32 && grid != 64) {
            throw new IOException("Grid must be 16, 32 or 64");
        }
        BufferedImage image;
        try (ImageInputStream imageInput = ImageIO.createImageInputStream(new File(inputPath))) {
            // The reader is chosen from the file's content, not its extension, so the format name
            // is checked against PNG and JPEG separately.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInput);
            if (!readers.hasNext()) {
                throw new IOException("Only PNG/JPEG images");
            }
            ImageReader reader = readers.next();
            try {
                String format = reader.getFormatName().toLowerCase(Locale.ROOT);
                if (!format.equals("png") && !format.equals("jpeg") && !format.equals("jpg")) {
                    throw new IOException("Only PNG/JPEG images");
                }
                reader.setInput(imageInput);
                int inputWidth = reader.getWidth(0);
                int inputHeight = reader.getHeight(0);
                // The size is read from the image header, so an oversized image is rejected before
                // its pixels are decoded.
                if (inputWidth < 1 || inputHeight < 1 || inputWidth > 512 || inputHeight > 512) {
                    throw new IOException("Image must be at most 512x512");
                }
                image = reader.read(0);
            } finally {
                reader.dispose();
            }
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The longer side gets grid cells and the shorter side is scaled in proportion, capped at
        // its pixel count. For example, 400x200 with grid 32 gives 32 columns and 16 rows; 10x5
        // with grid 64 gives 10 columns and 5 rows.
        int cols = Math.min(width, Math.max(1, (int) Math.round((double) width / Math.max(width, height) * grid)));
        int rows = Math.min(height, Math.max(1, (int) Math.round((double) height / Math.max(width, height) * grid)));
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(outputPath), StandardCharsets.UTF_8))) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getRGB(x, y);
                    // Composite the pixel over a white background.
                    int alpha = (argb >>> 24) & 0xff;
                    // A fully transparent pixel becomes 255 (white), and an opaque one keeps its
                    // value. The +127 rounds the division; for example, red 0 at alpha 128 gives
                    // 32512/255 = 127.
                    int red = (((argb >>> 16) & 0xff) * alpha + 255 * (255 - alpha) + 127) / 255;
                    int green = (((argb >>> 8) & 0xff) * alpha + 255 * (255 - alpha) + 127) / 255;
                    int blue = ((argb & 0xff) * alpha + 255 * (255 - alpha) + 127) / 255;
                    // Integer scaling maps each pixel to a cell index from 0 to cols-1; for
                    // example, x=399, cols 32, width 400 gives 31.
                    writer.println((x * cols / width) + "\t" + (y * rows / height) + "\t" + red
                            + "\t" + green + "\t" + blue);
                }
            }
        }
        System.out.println("{\"width\":" + width + ",\"height\":" + height + ",\"cols\":" + cols
                + ",\"rows\":" + rows + "}");
    }

    @Override
    public int run(String[] args) throws Exception {
        // The job modes need exactly a mode, an input path and an output path.
        if (args.length != 3 || (!args[0].equals("pixel") && !args[0].equals("maze"))) {
            throw new IllegalArgumentException("pixel|maze input output");
        }
        Job job = Job.getInstance(getConf(), "funlab-" + args[0]);
        job.setJarByClass(FunJobs.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        if (args[0].equals("pixel")) {
            job.setMapperClass(PixelMapper.class);
            job.setReducerClass(PixelReducer.class);
            // A single reducer puts all cell averages in one output file.
            job.setNumReduceTasks(1);
        } else {
            job.setMapperClass(MazeMapper.class);
            // With zero reducers there is no shuffle, and the mapper output is written directly as
            // the job output.
            job.setNumReduceTasks(0);
        }
        FileInputFormat.addInputPath(job, new Path(args[1]));
        FileOutputFormat.setOutputPath(job, new Path(args[2]));
        boolean ok = job.waitForCompletion(true);
        // Task counts are printed even when the job failed; the exit code returned below reflects
        // success.
        System.out.println("FUNLAB_TASKS maps=" + job.getTaskReports(TaskType.MAP).length
                + " reduces=" + job.getTaskReports(TaskType.REDUCE).length);
        return ok ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 4 && args[0].equals("prepare-image")) {
            prepareImage(args[1], args[2], Integer.parseInt(args[3]));
            return;
        }
        if (args.length == 2 && args[0].equals("solve-maze")) {
            System.out.println(solveMaze(args[1].split("/")));
            return;
        }
        // ToolRunner removes generic Hadoop options from args before calling run, and its return
        // value becomes the process exit code.
        System.exit(ToolRunner.run(new Configuration(), new FunJobs(), args));
    }
}
