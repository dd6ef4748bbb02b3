package run;

public class sc {

    public static void main(String[] args) {
        System.out.println("开始");
        long t = System.currentTimeMillis();
        int c = 0, n = 0;
        // Runs exactly 2^27 passes, so n prints as 134217728.
        while (n != 134217728) {
            c += c >> 8;
            n++;
        }
        System.out.println("t=" + (System.currentTimeMillis() - t) + ",n=" + n);
    }

}
