package run;

public class sc1 {

    /**
     * Ignores args; output is the same on every run.
     */
    public static void main(String[] args) {
        System.out.println("Hello World!");
    }

}
