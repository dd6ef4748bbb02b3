/*
 * Small numeric helpers: narrowed integer limits, a shared Random, absolute value, min and max for
 * each primitive width, and packing two ints into one long.
 */
package PaC;

import java.util.Random;

public class MathUtil{
	/**
	 * These limits are narrower than the type ranges. The int pair is -536870912 to 536870911
	 * (2^29), and the long pair is plus and minus 2^61-1, so only the long pair is symmetric.
	 */
	public static final int IntMAX_VALUE=(1<<29)-1;
	public static final int IntMIN_VALUE=(-1<<29);
	public static final long LongMAX_VALUE=(1L<<61)-1;
	public static final long LongMIN_VALUE=-LongMAX_VALUE;
	public static final Random random=new Random();
	/**
	 * Absolute value by negation; as with any two's complement negation, the most negative int or
	 * long maps back to itself.
	 */
	public static final int pv(int a) {return a<0?-a:a;}
	public static final long pv(long a) {return a<0?-a:a;}
	public static final double pv(double a) {return a<0?-a:a;}
	/**
	 * On ties max returns a and min returns b; for doubles, a NaN on either side makes the
	 * comparison false, so both return b.
	 */
	public static final int max(int a,int b) {return a>=b?a:b;}
	public static final long max(long a,long b) {return a>=b?a:b;}
	public static final double max(double a,double b) {return a>=b?a:b;}
	public static final int min(int a,int b) {return a<b?a:b;}
	public static final long min(long a,long b) {return a<b?a:b;}
	public static final double min(double a,double b) {return a<b?a:b;}
	/** 合并两数为一个long */
	public static final long toLong(int a,int b) {return (((long)a) << 32) | (b & 0xffffffffL);}

}
