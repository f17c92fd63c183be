/*
 * Computes the edit distance between two strings, counting single-character inserts, deletes and
 * substitutions, with two reused rows instead of a full table. closestMatch runs that distance
 * against each candidate and keeps the lowest.
 */
package com.pritatix.android.cat;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class LevenshteinDistance {

    public static HashMap cache = new HashMap();

    public static int distance (String a, String b) {
        return new LevenshteinDistance(a, b).computeDistance();
    }
    
    public static String closestMatch(String a, String[] arr) {
        return closestMatch(a, Arrays.asList(arr));
    }
    
    /**
     * Ties keep the earlier candidate because the comparison is strict, and an empty collection
     * returns null.
     */
    public static String closestMatch(String a, Collection<String> c) {
        int distance = Integer.MAX_VALUE;
        String best = null;
        for (Iterator<String> it = c.iterator(); it.hasNext(); ) {
            String b = it.next();
            int newdist = distance(a ,b);
            if (distance > newdist) {
                best = b;
                distance = newdist;
            }
        }
        return best;
    }
    
    private final String source;
    private final String target;
    
    private int[] previousRow;
    private int[] currentRow;
    
    private LevenshteinDistance(String source, String target) {
        this.source = source;
        this.target = target;
        
        // Row 0 holds 0..n, the cost of turning each prefix of source into the empty target
        // prefix.
        previousRow = new int[source.length() + 1];
        currentRow =  new int[source.length() + 1];
        for (int i = 0; i <= source.length(); i++) {
            previousRow[i] = i;
        }
    }
    
    private void swapRows() {
        int[] tempRow = previousRow;
        previousRow = currentRow;
        currentRow = tempRow;
    }
    
    private int min3(int a, int b, int c) {
        return Math.min(a, Math.min(b, c));
    }
    
    /**
     * Despite the names, after swapRows previousRow is the row being filled for target prefix i+1,
     * and currentRow holds the finished row for prefix i. Example, source "ab", target "b": the
     * filled row is [1, 1, 1], since 'a' costs one and 'b' matches, so the result is 1.
     */
    private int computeDistance() {
        for (int i = 0; i < target.length(); i++) {
            swapRows();
            previousRow[0] = i+1;
            for (int j = 0; j < source.length(); j++) {
                int diagonalValue = currentRow[j];
                int insertsValue = previousRow[j];
                int deletesValue = currentRow[j+1];
                
                int substitutionCost = source.charAt(j) == target.charAt(i) ? 0 : 1;
                
                int substitutionValue = diagonalValue + substitutionCost;
                int insertValue = insertsValue + 1;
                int deleteValue = deletesValue + 1;
                
                previousRow[j+1] = min3(substitutionValue, insertValue, deleteValue);
            }
            
        }
        return previousRow[source.length()];
    }
    
}
