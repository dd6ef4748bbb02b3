/*
 * Lucene similarity whose coordination factor is 2^overlap / 2^maxOverlap, so each unmatched query
 * term halves the score.
 */
package analyzer;

/**
 * IK相似度评估器实现
 */
public class IKSimilarity extends org.apache.lucene.search.DefaultSimilarity {
	private static final long serialVersionUID = 7558565500061194774L;

	/**
	 * 按2的幂次计算匹配关键词的协调因子
	 * 
	 * @param overlap
	 *            匹配的关键词数目
	 * @param maxOverlap
	 *            所有关键词数
	 */
	@Override
	public float coord(int overlap, int maxOverlap) {
		// Example: 2 of 3 terms matched gives 4/8 = 0.5; all 3 gives 1.
		float o = (float) Math.pow(2, overlap);
		float m = (float) Math.pow(2, maxOverlap);
		return o / m;
	}

}
