/*
 * Prints one fixed greeting line to standard output, then exits.
 */
package run;

public class sc1 {

    public static void main(String[] args) {
        System.out.println("Hello World!");
    }

}
