/*
 * Loads whitespace-separated integers into a 1-based interval array and runs the one-minute
 * analysis, which returns a state. Only when that state is 1 does it read the fourteen results and
 * the histogram from the same api object, so those getters must follow the analysis call.
 */
import com.example.user.lxhrvapi.LXHrvAPI;

import java.nio.file.Files;
import java.nio.file.Paths;

// Reads one minute of heartbeat intervals in ms from the file named by its argument and prints the HRV results.
public class HrvExample
{
    public static void main(String[] args) throws Exception
    {
        // Any run of whitespace separates values, so both newlines and spaces work, and trim keeps
        // leading blanks from making an empty first value.
        String[] values = new String(Files.readAllBytes(Paths.get(args[0]))).trim().split("\\s+");
        int[] HBI = new int[values.length + 1]; // HBI[1..MaxNum_HBI]
        for (int i = 0; i < values.length; i++) HBI[i + 1] = Integer.parseInt(values[i]);

        LXHrvAPI api = new LXHrvAPI();
        // The second argument is the count of intervals, which is one less than the array length.
        int state = api.HRV_Analysis_for_One_Min(HBI, values.length);
        System.out.println("state: " + state);
        if (state != 1) return;

        String[] names = {"", "data duration", "TP", "HF", "LF", "LF ratio %", "HRV index", "BPM",
                "TP level", "HF level", "LF level", "LF ratio level", "HRV index level", "BPM level", "total stress"};
        float[] result_ay = new float[15];
        api.GetHrvResult(result_ay);
        // Slot 0 of the result array is never read, and names[0] is only filler so that indices
        // match.
        for (int i = 1; i <= 14; i++) System.out.println(names[i] + ": " + result_ay[i]);

        float[] histo_x_ms_ay = new float[226];
        float[] histo_y_ay = new float[226];
        api.GetHistogram(histo_x_ms_ay, histo_y_ay);
        System.out.println("histogram (bin centre ms: smoothed count)");
        for (int i = 1; i <= 225; i++)
            if (histo_y_ay[i] > 0) System.out.println((int) histo_x_ms_ay[i] + ": " + (int) histo_y_ay[i]);
    }
}
