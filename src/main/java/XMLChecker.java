/*
 * Walks the "src" directory tree and validates each file that is not a PNG with a validating SAX
 * parser, listing every visited path in a scrolling text area. The constructor builds the window,
 * sets up one XMLReader with this object as both error handler and entity resolver, then runs a
 * first pass. The Restart button reruns the same pass. Validation errors are rethrown, so the walk
 * stops at the first bad file and its position appears in a dialog.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XMLChecker extends JFrame implements ErrorHandler, EntityResolver, ActionListener
{

	private final JTextArea ta = new JTextArea();
	/**
	 * Configured once in the constructor; check needs it to be set before it is called.
	 */
	private XMLReader reader;
	private final JButton restartButton = new JButton("Restart");
	/**
	 * Canonical path of the most recently visited file or directory, used as the title of problem
	 * dialogs.
	 */
	private String path = "";
	private final String newline = System.getProperty("line.separator");

	public XMLChecker()
	{
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		initComponents();
		setVisible(true);
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setValidating(true);
		try
		{
			reader = f.newSAXParser().getXMLReader();
			reader.setErrorHandler(this);
			reader.setEntityResolver(this);
			// checkAll catches its own parse and IO failures, so these handlers mostly see
			// failures from creating the reader.
			checkAll();
		}
		catch (SAXParseException spe)
		{
			emit(spe,JOptionPane.ERROR_MESSAGE);
		}
		catch (SAXException sxe)
		{
			ta.append(newline+sxe.toString()+newline);
			Exception x = sxe.getException();
			if (x!=null)
				ta.append(x.toString()+newline);
		}
		catch (ParserConfigurationException pce)
		{
			ta.append(newline+pce.toString()+newline);
		}
	}

	private void initComponents()
	{
		setTitle("IEC 61499 XML Checker");
		getContentPane().setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		// The button sits in row 1 at its preferred size, while the text area in row 0 takes all
		// extra space through its weights and BOTH fill.
		gbc.gridy = 1;
		getContentPane().add(restartButton, gbc);
		restartButton.addActionListener(this);

		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		getContentPane().add(new JScrollPane(ta), gbc);
		
		setBounds(100,100,400,400);
	}

	/**
	 * The path is logged before the directory test, so directories appear in the log too. A
	 * directory named CVS is skipped with all its contents.
	 */
	public void check(File file) throws IOException, SAXException
	{
		path = file.getCanonicalPath();
		ta.append(path);
		ta.append(newline);
		if (file.isDirectory())
		{
			if (file.getName().equals("CVS"))
				return;
			File f[] = file.listFiles();
			for (int i=0; i<f.length; i++)
				check(f[i]);
			return;
		}
		if (file.getName().endsWith(".png"))
			return;
		FileInputStream fin = new FileInputStream(file);
		try
		{
			reader.parse(new InputSource(fin));
		}
		finally
		{
			// Closing in finally releases the stream even when parse throws and aborts the walk.
			fin.close();
		}
	}

	public static void main(String[] args)
	{
		new XMLChecker();
	}

	public void fatalError(SAXParseException exception)
	{
	}

	/**
	 * Rethrowing makes parse throw, which ends the whole walk in check; checkAll then reports it.
	 */
	public void error(SAXParseException exception) throws SAXParseException
	{
		throw exception;
	}

	public void warning(SAXParseException exception)
	{
		emit(exception,JOptionPane.WARNING_MESSAGE);
	}

	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException
	{
		// Load the entity from this class's resources, using only the last path segment
		int i = systemId.lastIndexOf('/');
		// Taking the last segment turns "a/b.dtd" into "b.dtd" (i=1, which is less than 6). For
		// "a/" i equals length-1, so the ID stays unchanged.
		if (i>=0 && i<systemId.length()-1)
			systemId = systemId.substring(i+1);
		InputStream in = getClass().getResourceAsStream(systemId);
		if (in==null)
			throw new SAXException("Invalid System ID: "+systemId);
		return new InputSource(in);
	}

	private void emit(SAXParseException err, int type)
	{
		String[] mess = new String[3];
		mess[0] = "** line "+err.getLineNumber()+" column "+err.getColumnNumber()+"***";
		mess[1] = err.getMessage();
		Exception x = err.getException();
		mess[2] = x==null ? "" : x.toString();
		JOptionPane.showMessageDialog(this,mess,path+" - Problem",type);
	}

	private void checkAll()
	{
		// Clears the previous run's log.
		ta.setText("");
		try
		{
			check(new File("src"));
			// This point is reached only if the entire walk finished without an exception.
			String[] mess = new String[] {"All files have been checked.","No errors were found."};
			JOptionPane.showMessageDialog(this,mess,"XMLChecker - Finished", JOptionPane.INFORMATION_MESSAGE);
		}
		catch (SAXParseException spe)
		{
			emit(spe,JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException ioe)
		{
			ta.append(newline+ioe.toString()+newline);
		}
		catch (SAXException sxe)
		{
			ta.append(newline+sxe.toString()+newline);
			Exception x = sxe.getException();
			if (x!=null)
				ta.append(x.toString()+newline);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==restartButton)
			checkAll();
	}
	
}
