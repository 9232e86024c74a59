/*
 * Tests the FunJobs command-line tool in two ways: the local commands prepare-image and solve-maze
 * through main with stdout captured, and the pixel and maze Hadoop jobs through ToolRunner in
 * local mode on temporary files. Local commands report bad input by throwing IOException. The jobs
 * report bad records through a nonzero exit code. Argument errors surface as
 * IllegalArgumentException.
 */
package course.funlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FunJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Runs FunJobs.main for a local command and returns what it printed. */
    private static String runLocal(String... args) throws Exception {
        // System.out is restored in the finally block so a command that throws does not leave
        // later output captured. trim drops the trailing newline of the printed JSON.
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            FunJobs.main(args);
        } finally {
            System.setOut(original);
        }
        return printed.toString("UTF-8").trim();
    }

    /** Runs a job through ToolRunner in local mode on one input file and returns its exit code. */
    private int runJob(String mode, String input, File output) throws Exception {
        // Each call gets a fresh input folder. The output path is left uncreated because Hadoop's
        // file output refuses an existing directory.
        File in = temp.newFolder();
        Files.write(new File(in, "part").toPath(), input.getBytes(StandardCharsets.UTF_8));
        return ToolRunner.run(new Configuration(), new FunJobs(),
                new String[] {mode, in.getPath(), output.getPath()});
    }

    private File image(String format, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The first pixel is half-transparent black, the second opaque (10,20,30), and any others
        // stay fully transparent. The file name combines width and format, so the 2x1 PNG, the GIF
        // and the 513-wide PNG never overwrite each other.
        image.setRGB(0, 0, 0x80000000);
        image.setRGB(1, 0, 0xff0a141e);
        File file = new File(temp.getRoot(), width + "." + format);
        ImageIO.write(image, format, file);
        return file;
    }

    @Test
    public void prepareImageCompositesOverWhiteAndRefusesBadInput() throws Exception {
        File out = new File(temp.getRoot(), "pixels.tsv");
        String png = image("png", 2, 1).getPath();
        assertEquals("{\"width\":2,\"height\":1,\"cols\":2,\"rows\":1}",
                runLocal("prepare-image", png, out.getPath(), "16"));
        // Compositing alpha 128 black over white gives 255*(1-128/255) = 127 for each channel,
        // while the opaque pixel passes through unchanged.
        assertEquals(List.of("0\t0\t127\t127\t127", "1\t0\t10\t20\t30"), Files.readAllLines(out.toPath()));

        assertEquals("Grid must be 16, 32 or 64", assertThrows(IOException.class,
                () -> runLocal("prepare-image", png, out.getPath(), "20")).getMessage());
        String gif = image("gif", 2, 1).getPath();
        assertEquals("Only PNG/JPEG images", assertThrows(IOException.class,
                () -> runLocal("prepare-image", gif, out.getPath(), "16")).getMessage());
        String big = image("png", 513, 2).getPath();
        assertEquals("Image must be at most 512x512", assertThrows(IOException.class,
                () -> runLocal("prepare-image", big, out.getPath(), "64")).getMessage());
    }

    @Test
    public void solveMazeFindsShortestPathOrNone() throws Exception {
        // Cells are numbered row*3+col, so the path 0,1,4,7 runs S, right, down, down to E, and
        // steps is the path length minus one.
        assertEquals("{\"found\":true,\"steps\":3,\"path\":[0, 1, 4, 7],\"visited\":[0, 1, 3, 4, 6, 7]}",
                runLocal("solve-maze", "S.#/..#/.E."));
        // The start is walled in on both sides, so only cell 0 is visited and steps is -1.
        assertEquals("{\"found\":false,\"steps\":-1,\"path\":[],\"visited\":[0]}",
                runLocal("solve-maze", "S#E/##./..."));
    }

    @Test
    public void solveMazeRefusesBadMazes() {
        String[][] cases = {
            {"S.E", "Maze dimensions"}, {"S../.../..../..E", "Maze shape"}, {"S../.x./..E", "Maze cell"},
            {"S../.S./..E", "Two starts"}, {"S.E/.../..E", "Two exits"}, {"S../.../...", "Missing start/exit"}};
        for (String[] c : cases) {
            // c[0] is the assertion message, so a failure names the maze that produced the wrong
            // error.
            assertEquals(c[0], c[1], assertThrows(IOException.class,
                    () -> FunJobs.solveMaze(c[0].split("/"))).getMessage());
        }
    }

    @Test
    public void pixelJobAveragesEachCellAndFailsOnBadRecord() throws Exception {
        File out = new File(temp.getRoot(), "pixel-out");
        // Cell (0,0) has two records whose red values 10 and 11 average to 10.5, and this is
        // reported as 11. The last output field is the record count.
        assertEquals(0, runJob("pixel", "0\t0\t10\t20\t30\n0\t0\t11\t20\t30\n1\t0\t5\t6\t7\n", out));
        assertEquals(List.of("0,0\t11,20,30,2", "1,0\t5,6,7,1"),
                Files.readAllLines(new File(out, "part-r-00000").toPath()));
        // A record with four fields instead of five fails the job with exit code 1.
        assertEquals(1, runJob("pixel", "0\t0\t10\t20\n", new File(temp.getRoot(), "bad-out")));
    }

    @Test
    public void mazeJobSolvesEachLineAndFailsOnLineWithoutTab() throws Exception {
        File out = new File(temp.getRoot(), "maze-out");
        assertEquals(0, runJob("maze", "a\tS.#/..#/.E.\nb\tS#E/##./...\n", out));
        assertEquals(List.of(
                "a\t{\"found\":true,\"steps\":3,\"path\":[0, 1, 4, 7],\"visited\":[0, 1, 3, 4, 6, 7]}",
                "b\t{\"found\":false,\"steps\":-1,\"path\":[],\"visited\":[0]}"),
                Files.readAllLines(new File(out, "part-m-00000").toPath()));
        assertEquals(1, runJob("maze", "no tab here\n", new File(temp.getRoot(), "bad-out")));
    }

    @Test
    public void runRefusesOtherArguments() {
        for (String[] args : new String[][] {{"sort", "in", "out"}, {"pixel", "in"}}) {
            assertEquals("pixel|maze input output", assertThrows(IllegalArgumentException.class,
                    () -> ToolRunner.run(new Configuration(), new FunJobs(), args)).getMessage());
        }
    }
}
