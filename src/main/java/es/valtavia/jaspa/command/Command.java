package es.valtavia.jaspa.command;

import es.valtavia.jaspa.datasource.JaspaJDBC;
import es.valtavia.jaspa.exceptions.JASPAIllegalArgumentException;
import es.valtavia.jaspa.exceptions.JASPASQLException;
import es.valtavia.jaspa.topology.SpatialTableInfo;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

/**
 * <p> This class has been designed to offer an easy way to parse 
 * JASPA shell commands.
 * 
 *
 */
public class Command {

	private JaspaJDBC jaspaCon;
	private StreamTokenizer s;
	
	private static int openExp = '{'; 
	private static int closeExp = '}'; 
		
	public Command(JaspaJDBC jaspaCon,String commandToParse){
		s = new StreamTokenizer(new StringReader(commandToParse));
		s.resetSyntax();
		// Words span printable ASCII from '!' through DEL, so names with punctuation stay one
		// token. Characters above DEL remain ordinary and come back as single-char tokens.
		s.wordChars('!', '\177');
		// Control characters and space only separate tokens. End of line is not made significant,
		// so TT_EOL is never returned and TT_EOF is the only end signal.
		s.whitespaceChars('\000', '\040');
		// Must come after wordChars so that digits, '.' and '-' start numbers instead of words. A
		// lone "-" is returned as the ordinary char '-', while digits after a letter still
		// continue a word, as in "t1".
		s.parseNumbers();
		// Must come after wordChars, otherwise braces would be glued into words such as "{a".
		s.ordinaryChar(openExp);
		s.ordinaryChar(closeExp);
		this.jaspaCon = jaspaCon;
		
	}
	/**
	 * Check if the given token type is a special character
	 * 
	 * @param ttype
	 * @return
	 */
	private boolean isSpecialChar(int ttype){
		if( (ttype == Command.openExp) || (ttype == Command.closeExp)   ) 
			return true;
		else
			return false;
	}

	
	/**
	 * Peeks without consuming. True for words and lone ordinary chars such as '-', false for
	 * numbers, braces or end of input.
	 */
	public boolean isNextAString() throws JASPAIllegalArgumentException {
		
		int ttype;
		
		if ( !this.hasNext()	)
			return false;
		
		try {
			this.s.nextToken();
		} catch (IOException e ) {
			throw new JASPAIllegalArgumentException(e);
		}		
		
		ttype = this.s.ttype;
		
		this.s.pushBack();
		
		if ( ( ttype == StreamTokenizer.TT_NUMBER ) || (this.isSpecialChar(ttype)) )
			return false;
		else
			return true;
		
		
	}
	
	public boolean isNextAInteger() throws JASPAIllegalArgumentException{
		
		int ttype;
		
		if ( !this.hasNext()	)
			return false;
		
		try {
			this.s.nextToken();
		} catch (IOException e ) {
			throw new JASPAIllegalArgumentException(e);
		}		
		
		ttype = this.s.ttype;
		
		this.s.pushBack();
		
		if ( ( ttype == StreamTokenizer.TT_NUMBER )  )
			return true;
		else
			return false;
		
		
		
	}
	
	public String getNextString(boolean isMandatory) throws JASPAIllegalArgumentException {
		
		
		if ( !this.hasNext()	){
			if ( isMandatory ) {
				throw new JASPAIllegalArgumentException("A word was expected. Found end of line.");
	        }
			else {
				return null;
			}
		}
		
		try {
			this.s.nextToken();
		} catch (IOException e ) {
			throw new JASPAIllegalArgumentException(e);
		}
		
		if ( this.s.ttype == StreamTokenizer.TT_WORD ){
		        	return this.s.sval;
		}else if( this.s.ttype == StreamTokenizer.TT_NUMBER ) {  
			throw new JASPAIllegalArgumentException(	"A word was expected. Found a number: " + this.s.nval );
		}else if( this.isSpecialChar(this.s.ttype)) {
	    	throw new JASPAIllegalArgumentException(	"A word was expected. Found a special char: " + (char) this.s.ttype );
		}
		else{
	        // Ordinary chars, such as a lone '-' or a character above DEL, are accepted as
	        // one-char words.
	        return String.valueOf( (char) this.s.ttype );
			
		}
		
	}
	
	/**
	 * This method returns (as a token) a String, Double or Integer
	 * token as a String.
	 * 
	 * @return A String containing the next token in the line.
	 * @throws JASPAIllegalArgumentException
	 */
	public String getNextTokenAsString() throws JASPAIllegalArgumentException{
		
		try {
		     this.s.nextToken();
		} catch (IOException e ) {
		     throw new JASPAIllegalArgumentException(e);
		}
		
		if ( this.s.ttype == StreamTokenizer.TT_WORD ){
		    	return this.s.sval;
		}else if( this.s.ttype == StreamTokenizer.TT_NUMBER ) {  
		    // Every number is parsed as a double, so "5" comes back as "5.0".
		    return ""+ this.s.nval;
		}else{
		    return String.valueOf( (char) this.s.ttype );				
		}
		
	}
	
	/**
	 * 
	 * This method consumes the open expression. 
	 * then read words until found a close expresion and
	 * return a String with all the contents.
	 * 
	 * 
	 * @return
	 * @throws JASPAIllegalArgumentException
	 */
	public String getNextExpresion() throws JASPAIllegalArgumentException{
		
		StringBuilder exp;
		boolean exit = false;
		
		if ( !this.hasNext()	){
			throw new JASPAIllegalArgumentException("A expresion was expected. Found end of line.");	
		}
		
		try {
			
			this.s.nextToken();
			if ( this.s.ttype != Command.openExp ){
				throw new JASPAIllegalArgumentException(	"An opening expresion was expected. Found: " +  (char) this.s.ttype );				
			}
			
		    // Tokens between the braces are joined by single spaces, e.g. "{ a 5 b }" gives "a 5.0
		    // b" and "{}" gives "". Nested braces are rejected.
		    exp = new StringBuilder();
		    do{
		    	
		    	this.s.nextToken();
		    	
		    	if ( (this.s.ttype == StreamTokenizer.TT_EOF) ||
		    		 (this.s.ttype == StreamTokenizer.TT_EOL ) ){
		    		throw new JASPAIllegalArgumentException("A closing expresion was expected. Found end of line");
		    	}
		    	else if ( this.s.ttype == Command.openExp ){
		    		throw new JASPAIllegalArgumentException("A closing expresion was expected. Found an opening expresion");
		    	} else {
		    		exit = ( this.s.ttype == Command.closeExp );
		    		if (exit == false ){
		    			// Pushed back so getNextTokenAsString reads it again and applies the same
		    			// number formatting.
		    			this.s.pushBack();
		    			
		    			exp.append(this.getNextTokenAsString());
		    			exp.append(" ");
		    		}
		    		
		    	}
		    	
		    	
		    } while (! exit );
					
		} catch (IOException e ) {
			throw new JASPAIllegalArgumentException(e);
		}
		
		return exp.toString().trim();
		
	}
	
	/**
	 * This method returns the next double  number in the command line.
	 * 
	 * @param isMandatory
	 * @return The next double in the command line or null if it is not mandatory and there is no next
	 * token
	 * @throws JASPAIllegalArgumentException
	 */
	public Double getNextDouble(boolean isMandatory) throws JASPAIllegalArgumentException{
		
		if ( !this.hasNext()	)
			if ( isMandatory ) {
				throw new JASPAIllegalArgumentException("A number was expected. Found end of line.");
			}
			else
				return null;
		
		try {
			this.s.nextToken();
		} catch (IOException e ) {
			throw new JASPAIllegalArgumentException(e);
		}
		
		if ( this.s.ttype == StreamTokenizer.TT_NUMBER ){
			return Double.valueOf(this.s.nval);
        }else if( this.s.ttype ==StreamTokenizer.TT_WORD ){
        		throw new JASPAIllegalArgumentException(	"A number was expected. Found a word: " + this.s.sval );
        }
        else {
        		throw new JASPAIllegalArgumentException(	"A number was expected. Found a char: " + String.valueOf(  (char) this.s.ttype ) );
        }
		
	}
	
	/**
	 * This method gets the next integer value in the command line.
	 * 
	 * @param isMandatory
	 * @return A Integer type with the next integer on the command line. If it is not mandatory
	 *         and there is no next token, it returns null
	 * @throws JASPAIllegalArgumentException
	 */
	public Integer getNextInteger(boolean isMandatory) throws JASPAIllegalArgumentException{
		
		int value;
		
		if ( !this.hasNext()	)
			if ( isMandatory ) {
			      throw new JASPAIllegalArgumentException("A number was expected. Found end of line.");
			}
			else
			     return null;
		
		try {
			     this.s.nextToken();
		} catch (IOException e ) {
			     throw new JASPAIllegalArgumentException(e);
		}
		
		if ( this.s.ttype == StreamTokenizer.TT_NUMBER ){
			     // The cast truncates toward zero and clamps at the int limits. So 3.0 passes and
			     // 3.5 fails, and 3000000000 clamps to 2147483647, which differs from nval and is
			     // rejected.
			     value = (int) this.s.nval;
			     
			     /*TODO we assume that if the converted to integer token is equals to the
			      * "double" version of the token the token was an integer. This could not happen
			      * all the time
			      */
			     if ( value == this.s.nval ){
			    		return Integer.valueOf(value);
			     }
			     else
			    	 throw new JASPAIllegalArgumentException(	"An integer number was expected. Found a double: " + this.s.nval );
			
         }else if( this.s.ttype ==StreamTokenizer.TT_WORD ){
        	     throw new JASPAIllegalArgumentException(	"An integer number was expected. Found a word: " + this.s.sval );
         }
         else {
    		     throw new JASPAIllegalArgumentException(	"An integer number expected. Found a char: " + String.valueOf(  (char) this.s.ttype ) );
         }
		
	}
	
	/**
	 * Peeks by reading one token and pushing it back. At end of input nothing is pushed back, but
	 * further reads keep returning TT_EOF.
	 */
	public boolean hasNext() throws JASPAIllegalArgumentException {
		
		try {
			this.s.nextToken();
		} catch (IOException e ) {
			throw new JASPAIllegalArgumentException(e);
		}
		
		if ( ( this.s.ttype == StreamTokenizer.TT_EOF ) || 
			 ( this.s.ttype == StreamTokenizer.TT_EOL )
			){
			return false;
		}else{
			this.s.pushBack();
			return true;
		}
		
	}
	
	/**
	 * StreamTokenizer holds only one token of pushback, so a second call before the next read does
	 * not step further back.
	 */
	public void pushBack(){
	
		this.s.pushBack();
		
	}
	
	
	/**
	 * Gets the next token in the command line assuming that is the name of a spatial table,
	 * to return a SpatialTableInfo class with information about this table in PostGIS
	 * 
	 * 
	 * @return
	 * @throws JASPAIllegalArgumentException 
	 * @throws JASPASQLException 
	 */
	public SpatialTableInfo getNextSpatialTable() throws JASPAIllegalArgumentException, JASPASQLException{
		String token = null;
		
		try{
			token = getNextString(true);
		}catch(Exception e){
			// Any failure of getNextString, including end of input, is reported with this single
			// message.
			throw new JASPAIllegalArgumentException("Spatial table [column] expected, found: " + token);
		}
		
		SpatialTableInfo table = new SpatialTableInfo(jaspaCon, token);
		return table;
	}

	

}
