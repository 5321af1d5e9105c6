/*
 * Drives the checker through its constructor, which walks ./src and validates the files there, and
 * through its restart button, then inspects the text area and the titles and messages of the
 * option dialogs it shows. A static daemon thread records and closes each modal dialog so those
 * calls can return. Each test's constructor first wipes src and the shared dialog list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;

import javax.swing.*;

import org.junit.Test;

/** Runs the checker as main does, on an ./src that each test lays out in the working directory. */
public class XMLCheckerTest
{
	private static final String FB = "<FBType Name=\"E_X\"><InterfaceList/></FBType>";
	private static final List<String> FINISHED = Arrays.asList("XMLChecker - Finished [All files have been checked., No errors were found.]");
	/**
	 * Synchronized because the closer thread adds entries while the test thread reads and clears
	 * the list.
	 */
	private static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
	private XMLChecker checker;
	private final String src;

	static
	{
		// Reads each dialog's title and message, then closes it, so the modal call returns.
		Thread closer = new Thread(() -> {
			while (true)
			{
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
					{
						// Expects the dialog's first content component to be a JOptionPane whose
						// message is an Object[], giving entries shaped like FINISHED.
						JOptionPane p = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
						dialogs.add(((JDialog)w).getTitle()+" "+Arrays.toString((Object[])p.getMessage()));
						w.dispose();
					}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		// As a daemon, the endless polling loop does not keep the JVM alive after the tests end.
		closer.setDaemon(true);
		closer.start();
	}

	public XMLCheckerTest() throws IOException
	{
		// JUnit builds a new instance per test, so this runs before every test and removes the
		// previous test's tree.
		delete(new File("src"));
		dialogs.clear();
		src = new File("src").getCanonicalPath();
	}

	private static void delete(File f)
	{
		// listFiles returns null for plain files and missing paths, which ends the recursion;
		// children go first because a directory must be empty to delete.
		File[] children = f.listFiles();
		for (int i=0; children!=null && i<children.length; i++)
			delete(children[i]);
		f.delete();
	}

	private static void write(String name, String dtd, String body) throws IOException
	{
		File f = new File("src", name);
		f.getParentFile().mkdirs();
		if (dtd!=null)
			body = "<?xml version=\"1.0\"?>\n<!DOCTYPE "+body.substring(1, body.indexOf(' '))+" SYSTEM \""+dtd+"\">\n"+body;
		Files.write(f.toPath(), body.getBytes("UTF-8"));
	}

	private String text()
	{
		return ((JTextArea)((JScrollPane)checker.getContentPane().getComponent(1)).getViewport().getView()).getText();
	}

	private void restart()
	{
		dialogs.clear();
		((JButton)checker.getContentPane().getComponent(0)).doClick();
	}

	@Test
	public void startWalksSrcAndValidatesAgainstShippedDtd() throws IOException
	{
		// The expected listing names the CVS directory but not its Entries file.
		write("CVS/Entries", null, "not xml");
		write("logo.png", null, "not xml");
		write("E_X.fbt", "http://example.org/xml/LibraryElement.dtd", FB);
		write("P.sys", "../dtd/LibraryElement.dtd", "<System Name=\"P\"><Device Name=\"D\" Type=\"T\"/></System>");
		checker = new XMLChecker();
		assertEquals("IEC 61499 XML Checker", checker.getTitle());
		assertEquals(new HashSet<String>(Arrays.asList(src, src+"/CVS", src+"/logo.png", src+"/E_X.fbt", src+"/P.sys")),
				new HashSet<String>(Arrays.asList(text().split("\n"))));
		assertEquals(FINISHED, dialogs);
	}

	@Test
	public void invalidAndMalformedFilesStopTheWalkUntilMendedAndRestarted() throws IOException
	{
		write("E_X.fbt", "LibraryElement.dtd", "<FBType Name=\"E_X\"/>");
		checker = new XMLChecker();
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0).startsWith(src+"/E_X.fbt - Problem [** line 3 column 21***"));

		write("E_X.fbt", "LibraryElement.dtd", "<FBType Name=\"E_X\"><InterfaceList></FBType>");
		restart();
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0).startsWith(src+"/E_X.fbt - Problem [** line 3 column 37***"));

		write("E_X.fbt", "LibraryElement.dtd", FB);
		restart();
		assertEquals(FINISHED, dialogs);
		assertEquals(src+"\n"+src+"/E_X.fbt\n", text());
	}

	@Test
	public void missingSrcThenUnknownDtdAreWrittenToTheTextArea() throws IOException
	{
		checker = new XMLChecker();
		assertTrue(text().contains("java.io.FileNotFoundException: src"));

		write("E_X.fbt", "http://example.org/Unknown.dtd", FB);
		restart();
		// Only the last part of the system ID appears in the message.
		assertTrue(text().endsWith("org.xml.sax.SAXException: Invalid System ID: Unknown.dtd\n"));
		assertTrue(dialogs.isEmpty());
	}
}
