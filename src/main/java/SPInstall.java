import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

public class SPInstall {

	public static int FAILURE = 0 ;
	public static int SUCCESS = 1 ;

	private static String sourceDirectory = null;
	private static String path = "system" ;
	private static String originalfileext = ".new" ;
	private static String actualfileext = ".ncf" ;
	private static String volumename = "sys" ;
	private static String filename = "GyStart" ;
	private static String ncfstring = "nfsgy" ;
	private static String pathseparator = "\\";
	private static String colon = ":";

	private static Vector vecLines ;

	private static String SHOW_DOT_FILES = "showDotFiles" ;
	private static String SHOW_HIDDEN_FILES = "showhiddenfiles" ;
	private static String HIDE_DOT_FILES = "hideDotFiles" ;
	private static String HIDE_HIDDEN_FILES =  "hidehiddenfiles" ;	

	
	/**
	 * This function is called with the volume name as parameter.
	 * If no volume name is given the "sys" volume is used.
	 * It then updates the <filename>.ncf file from the
	 * <filename>.new file and reports a failure on the console.
	 *  
	 * @param args
	 */
	public static void main(String args[]) {

		try {			
			 if (args[0] != null)
				 volumename = args[0];
		}
		catch (ArrayIndexOutOfBoundsException e){
			// The finally block still runs after this return, so with no argument the update goes
			// ahead on the default "sys" volume.
			return;
		}
		finally{
			//if null, assume the sys volume
			if (volumename == null) 
				volumename = "sys" ;
			
			if (updateFile() != SUCCESS){
				System.out.println("\nNFS Gateway SP1 for NetWare 6.5, SP install failed to update GYSTART.NCF.\n");
			}
		}
	}

	/**
	 * sets up filenames, path into String 
	 * then checks if the original file is present if yes, it checks
	 * if actualfile i.e. the file into which we want to paste the new contents,
	 *  is already present, if yes then it appends its configured lines to the
	 *  original file's contents and writes them into the actual file, else
	 *  it renames the original file to the actual file & appends the ncf string.
	 * if original file is not present just exits with a failure.
	 */	
	public static int updateFile() {

		String originalFileName = filename + originalfileext;
		String actualFileName = filename + actualfileext;
		// Builds a path such as "sys:\system\GyStart.new"; the .ncf path differs only in the
		// extension.
		String originalfiletemp = volumename + colon + pathseparator + path + pathseparator + originalFileName;
        String actualfiletemp = volumename + colon + pathseparator + path + pathseparator + actualFileName;

        boolean fileconfigured = false;
        String line = null;
        int index = 0;
        int tempindex = 0;
        int filelinecount = 0; 

        try{
			File actualfile;
			File originalfile = new File(originalfiletemp);
			boolean deletechk = false;

			if(originalfile.exists() != true) {
				return FAILURE;
			}
			else {
				actualfile = new File(actualfiletemp);
				if(actualfile.exists() == true){
                    filelinecount = readLineCount(actualfiletemp);
                    // Holds at most 500 kept lines; one more raises an exception that the catch
                    // below turns into FAILURE.
                    String[] fileContents = new String[500];
                    vecLines = new Vector();
                    // addLinesToVector inserts ahead of these 500 null slots, so the file's lines
                    // sit at the front followed by nulls, and writeToActualFile stops at the
                    // first null.
                    vecLines.setSize(500);
                    addLinesToVector(actualfiletemp);

                    while(index < filelinecount)
                    {
                        line = (String)vecLines.get(index);
                        // Slots past the lines read from the file are null and are skipped.
                        if (line == null )
                        {
                            index++;
                            continue;
                        }

                        line = line.trim();
                        // The first uncommented line that is not blank marks the file as configured,
                        // and every later line is kept; blank lines are always kept.
                        if ( line.length() != 0 && !(line.startsWith("#")) )
                        {
                            fileconfigured = true;
                            // Re-reads the untrimmed line so the kept text keeps its indentation;
                            // the "gymount" prefix is matched on that untrimmed text.
                            line = (String)vecLines.get(index);
                            if (line.startsWith("gymount"))
                            {
                                String lowTmpVal = line.toLowerCase();
                                if (lowTmpVal.indexOf(HIDE_HIDDEN_FILES) >= 0)
                                    line = modifyLine(line, HIDE_HIDDEN_FILES, HIDE_DOT_FILES);
                                else if (lowTmpVal.indexOf(SHOW_HIDDEN_FILES) >= 0)
                                    line = modifyLine(line, SHOW_HIDDEN_FILES, SHOW_DOT_FILES);
                            }

                            fileContents[tempindex] = line;
                            tempindex++;
                        }
                        else
                        {
                            if (line.length() == 0)
                            {
                                fileContents[tempindex] = line;
                                tempindex++;
                            }
                            else
                            {
                                // Drops one leading '#'; the tokenizer also splits on '#', so
                                // "##gymount" still yields "gymount" as its first token.
                                line = line.substring(1);
                                StringTokenizer tokens = new StringTokenizer(line,  " \t#");
                                // comment lines are kept from the first (commented) gymount line onwards
                                if (fileconfigured || (tokens.hasMoreTokens() && tokens.nextToken().equalsIgnoreCase("gymount")))
                                {
                                    fileconfigured = true;
                                    line = (String)vecLines.get(index);
                                    if (line.startsWith("#gymount") || line.startsWith("##gymount"))
                                    {
                                        String lowTmpVal = line.toLowerCase();
                                        if (lowTmpVal.indexOf(HIDE_HIDDEN_FILES) >= 0)
                                                line  = modifyLine(line, HIDE_HIDDEN_FILES, HIDE_DOT_FILES);
                                        else if (lowTmpVal.indexOf(SHOW_HIDDEN_FILES) >= 0)
                                                line = modifyLine(line, SHOW_HIDDEN_FILES, SHOW_DOT_FILES);
                                    }
                                    fileContents[tempindex] = line;
                                    tempindex++;
                                }
                            }
                        }
						index++;
					}
                    vecLines = new Vector();
                    vecLines.setSize(500);
                    addLinesToVector(originalfiletemp);
					filelinecount = readLineCount(originalfiletemp);
					// Places the kept lines right after the lines of the .new file, so the result
					// is the new contents followed by the old configured lines.
					for(int i = 0; i < tempindex; i++)
						vecLines.add(filelinecount+i,fileContents[i]);

					// Both files are removed before the merged lines are written to the .ncf path.
					deletechk = actualfile.delete();
					if(!deletechk) {
						return FAILURE;
					}
					else {
						deletechk = originalfile.delete();
						if(!deletechk) {
							return FAILURE;
						}

						writeToActualFile(actualfiletemp);
					}

				}
				else {
					// With no existing .ncf, the .new file simply becomes the .ncf file.
					deletechk = originalfile.renameTo(actualfile);
					if(!deletechk) {
						return FAILURE;
					}
					
					filelinecount = readLineCount(actualfiletemp);
					vecLines = new Vector();
					vecLines.setSize(500);
                    addLinesToVector(actualfiletemp);
					// Appends ncfstring as the last line; for a 3-line file it goes to index 3.
					vecLines.add(filelinecount,ncfstring);
					writeToActualFile(actualfiletemp);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return FAILURE;
		}

		return SUCCESS;
	}

	/**
	 * function for counting the number of lines in given file.
	 *  
	 * @param Filename
	 * @return the number of lines read
	 */
    public static int readLineCount(String Filename)
	{
		int linecount = 0;
		try{
			RandomAccessFile rf = new RandomAccessFile(Filename, "r");
			String line = null;
			while( (line = rf.readLine()) != null)
				linecount++;
			
			rf.close();
		}catch(IOException ex){
			// An unreadable or missing file gives the count read so far, 0 if it never opened.
			return linecount;
		}
		return linecount;
	}
	
	/**
	 * Inserts the lines of the given file at the start of vecLines.
	 * 
	 * @param Filename
	 */
	public static void addLinesToVector(String Filename)
	{
		try{
			int index = 0;
			RandomAccessFile rf = new RandomAccessFile(Filename, "r");
			String line = null;
			while( (line = rf.readLine()) != null){
				vecLines.add(index,line);
				index++;
			}
			rf.close();
		}
		catch (IOException e) {}
	}

	
	/**
	 * Rewrites the given file with the lines of vecLines up to the first null entry.
	 *
	 * @param Filename
	 * @throws IOException if the file cannot be written
	 */
	public static void writeToActualFile(String Filename) throws IOException {
		File fprev;
		int index = 0;
		String line = null;

		fprev = new File(Filename);
		// RandomAccessFile in "rw" mode does not truncate, so deleting first keeps shorter
		// content from leaving old trailing bytes.
		if (fprev.exists())
			fprev.delete();

		RandomAccessFile rf = new RandomAccessFile(Filename,"rw");
		while ( (line = (String)vecLines.get(index)) != null)
		{
			// writeBytes keeps only the low byte of each char, and every line ends with "\n".
			rf.writeBytes(line);
			rf.writeBytes("\n");
			index++;
		}
		rf.close();

		return;
	}

	
	/**
	 * Replaces the option "-before" in the line by "-after".
	 * Returns the line unchanged if the option is not found.
	 *
	 * @param line
	 * @param before
	 * @param after
	 */
	public static String modifyLine(String line, String before, String after) {
		String newline = line;
		StringTokenizer tokens = new StringTokenizer(line, " \t");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			// Matches case-insensitively. With several matches, the last one wins, and each is
			// spliced into the unmodified line, e.g. "gymount vol -HideHiddenFiles" gives "gymount
			// vol -hideDotFiles".
			if (token.equalsIgnoreCase("-" + before)) {
				// Splices at the first occurrence of the token's text in the line.
				String tmpsstr = line.substring(0, line.indexOf(token));
				newline = tmpsstr + "-" + after + line.substring(tmpsstr.length() + token.length());
			}
		}
		return newline;
	}
}
