/*
 * Times a 134217728-pass loop in wall-clock milliseconds, then prints the elapsed time and pass
 * count.
 */
package run;

public class sc {

    public static void main(String[] args) {
        System.out.println("开始");
        long t = System.currentTimeMillis();
        int c = 0, n = 0;
        // 2^27 passes
        while (n != 134217728) {
            // c starts at zero, so c >> 8 is zero and c never changes.
            c += c >> 8;
            n++;
        }
        System.out.println("t=" + (System.currentTimeMillis() - t) + ",n=" + n);
    }

}
