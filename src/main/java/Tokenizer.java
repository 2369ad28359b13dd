import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A reusable string tokenizer, similar to java.util.StringTokenizer.
 */
public final class Tokenizer implements Enumeration {
    
    private int currentPosition;
    /** Start of the next token as found by hasMoreTokens(), or -1 */
    private int startOfToken;
    
    private int maxPosition;
    
    private String str;
    private String delimiters;
    private boolean retDelims;
    private boolean delimsChanged;
    
    /**
     * Any character above the highest delimiter cannot be a delimiter, so indexOf is skipped. With
     * "$", every letter passes this cheap test.
     */
    private char maxDelimiterChar;
    
    private void compMax(){
        if (delimiters==null){
            maxDelimiterChar = 0;
            return;
        }
        char m = 0;
        for(int i=0;i<delimiters.length();i++){
            char c = delimiters.charAt(i);
            if (m<c) m = c;
        }
        maxDelimiterChar = m;
    }
    
    /**
     * (Re)initializes this tokenizer.
     * @param aString           a string to be parsed
     * @param delimiters        the delimiters
     * @param returnDelims      flag indicating whether to return the delimiters as tokens
     */
    public void initialize(String aString,String delimiters, boolean returnDelims){
        currentPosition = 0;
        startOfToken = -1;
        delimsChanged = false;
        str = aString;
        // A null aString throws here. Each call resets all state, so one instance can be reused
        // for many strings.
        maxPosition = str.length();
        this.delimiters = delimiters;
        retDelims = returnDelims;
        compMax();
    }
    
    /**
     * (Re)initializes this tokenizer.
     * @param aString           the string to be parsed
     * @param delimiters        the delimiters
     */
    public void initialize(String aString, String delimiters) {
        initialize(aString,delimiters,false);
    }
    
    /** Returns the index of the first non-delimiter at or after startPos */
    private int skipDelims(int startPos){
        if(delimiters==null) throw new NullPointerException();
        int p;
        // Adjacent delimiters are skipped, so "a||b" yields only "a" and "b". With retDelims the
        // loop does not run and startPos is returned.
        for(p=startPos; !retDelims && p<maxPosition; p++){
            char c=str.charAt(p);
            if( (c>maxDelimiterChar) || (delimiters.indexOf(c)<0) )
                break;
        }
        return p;
    }
    
    /** Returns the index just past the token starting at startPos */
    private int scanToken(int startPos){
        int p;
        for(p=startPos; p<maxPosition; p++){
            char c=str.charAt(p);
            if( (c<=maxDelimiterChar) && (delimiters.indexOf(c)>=0) )
                break;
        }
        // With retDelims, a delimiter at startPos becomes a one-character token.
        if( retDelims && (startPos==p) ){
            char c=str.charAt(p);
            if( (c<=maxDelimiterChar) && (delimiters.indexOf(c)>=0) )
                p++;
        }
        return p;
    }
    
    /**
     * tests if there are more tokens available.
     */
    public boolean hasMoreTokens(){
        /*
         * Temporarily store this position and use it in the call
         * to nextToken() only if the delimiter string wasn't
         * changed in the meantime.
         */
        startOfToken=skipDelims(currentPosition);
        // The computed start is cached in startOfToken for the next nextToken call.
        return (startOfToken<maxPosition);
    }
    
    /**
     * returns the next token from this string tokenizer.
     */
    public String nextToken(){
        /*
         * If next position already computed in hasMoreTokens() and
         * delimiters have not changed between the computation and this invocation,
         * then use the computed value.
         */
        currentPosition = (startOfToken>=0 && !delimsChanged) ?
                           startOfToken : skipDelims(currentPosition);
        
        /* Reset these anyway */
        delimsChanged = false;
        startOfToken = -1;
        
        // No token remains, which matches StringTokenizer behaviour.
        if (currentPosition>=maxPosition)
            throw new NoSuchElementException();
        int start = currentPosition;
        currentPosition = scanToken(currentPosition);
        return str.substring(start, currentPosition);
    }
    
    /**
     * returns true if the enumeration contains more elements;
     * false otherwise.
     */
    public boolean hasMoreElements(){
        return hasMoreTokens();
    }
    
    /**
     * returns the next element in the enumeration.
     */
    public Object nextElement(){
        return nextToken();
    }
}
