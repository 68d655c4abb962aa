/*
 * Shows a fixed-size Swing launcher window with a remote HTML changelog, keeps a per-OS data
 * folder holding the game jar and a ver.txt with the installed version, and starts the game as a
 * separate java process. The constructor resolves the folder first because later steps build paths
 * from it. It then builds and shows the UI, and compares ver.txt with the first line of a remote
 * version page, downloading the jar when they differ. The window title comes from ver.txt, and
 * downloadNewVersion disables the buttons while the jar transfers.
 */
package com.solnodex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class Launcher {
	
	private int width = 400;
	private int height = 250;
	/**
	 * Data folder chosen by osAppdata; left null when the OS name matches none of its checks.
	 */
	private File file;
	private JFrame frame;
	private JButton play, force, exit;
	private BufferedImage background;
	private JLabel bckgrnd;
	private JLabel test;
	
	private JScrollPane scrollPane;
	private JEditorPane changes;
	
	public Launcher() {

        osAppdata();
        
        //get background image for launcher
        try {
			background = ImageIO.read(Launcher.class.getResourceAsStream("/background.png"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        bckgrnd = new JLabel(new ImageIcon(background));
        bckgrnd.setLocation(0, 0);
        
        //set nicer looking windowing system
        try {
            UIManager.
                setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
        //create basic frame
		frame = new JFrame();
		frame.setSize(width, height);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(bckgrnd);
		frame.setLocationRelativeTo(null);
    	frame.setResizable(false);
		// With a null layout each component keeps the size and location set on it; the children go
		// on bckgrnd, a JLabel whose default layout is also null, so their coordinates are
		// absolute.
		frame.setLayout(null);

    	createAppdataFolder();

    	//make the changelog
		drawChangelog();
		
        //add a scroll pane around the change log
        scrollPane = new JScrollPane(changes);
        scrollPane.setBorder(new EmptyBorder(0,0,0,0));
        scrollPane.setSize(268, 193);
        // x=120 starts 2px right of the buttons (6+112=118), and 120+268=388 keeps the pane inside
        // the 400px frame.
        scrollPane.setLocation(120, 6);

        //make a button to run java
		play = new JButton("Play");
		play.setSize(112, 64);
		// The buttons stack 64px high with 2px gaps: y=6, then 6+64+2=72, then 72+64+2=138.
		play.setLocation(6, 6);
		play.setVisible(true);
		
		//make button to force download latest version
		force = new JButton("Force Update");
		force.setSize(112, 64);
		force.setLocation(6, 72);
		force.setVisible(true);
		
		exit = new JButton("Exit");
		exit.setSize(112, 64);
		exit.setLocation(6, 138);
		exit.setVisible(true);
		
		test = new JLabel("Testing...");
		test.setLocation(120, 194);
		test.setVisible(true);

		// Must run after the three buttons exist, since it attaches listeners to them.
		buttonPresses();
		
		bckgrnd.add(scrollPane);
		bckgrnd.add(play);
		bckgrnd.add(force);
		bckgrnd.add(exit);
		bckgrnd.add(test);
		
		bckgrnd.setSize(width, height);

		frame.setVisible(true);
		frame.repaint();
		
		// Runs after the window is visible, so a needed download happens with the launcher already
		// on screen and its buttons disabled.
		if (!compareVersions())
			downloadNewVersion();
		
		File f = new File(file.getPath() + "/ver.txt");
		if (f.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {
				frame.setTitle("Treasure Seeker v" + br.readLine() + " Launcher");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			frame.setTitle("Treasure Seeker Launcher");
		}
		
	}

	private void createAppdataFolder() {
		// mkdirs also creates missing parents, such as the Library/Application Support path on
		// macOS.
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	private void runGame() {

		try {
			// A missing jar is downloaded first, and the java found on the PATH is then started
			// with it.
			File f = new File(file.getPath() + "/TreasureSeeker.jar");
			if (!f.exists()) {
				downloadNewVersion();
			}

			//run the java
			Process proc = Runtime.getRuntime().exec(new String[] {"java", "-jar", file.getPath() + 
					"/TreasureSeeker.jar"});

			proc.getInputStream();
			proc.getErrorStream();
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private void drawChangelog() {

		//create the change log
		changes = new JEditorPane();
		changes.setEditable(false);
		changes.setContentType("text/html");
		// Placeholder text stays if setPage fails with an IOException.
		changes.setText("<html> loading... </html>");
		changes.setBorder(new EmptyBorder(0, 0, 0, 0));
		//get new styles
		HTMLEditorKit htmlEditorKit = (HTMLEditorKit) changes.getEditorKit();
		StyleSheet styleSheet = htmlEditorKit.getStyleSheet();
		//ul style
		styleSheet.addRule("ul{margin:5px 10px;}");
		styleSheet.addRule("h2{margin:0px 10px;}");
		//set the url image for the bullets
		String bullet = "http://downloads.example/TreasureSeeker/bullet.png";
		// The rules are added before setPage, so the loaded changelog gets these margins and
		// bullet images.
		styleSheet.addRule(String.format("ul{list-style-image:url(%s);}",bullet));
		try {
			changes.setPage("http://downloads.example/TreasureSeeker/TreasureSeekerChange.html");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private File getUserHome() {
		return new File(System.getProperty("user.home"));
	}
	
	private void osAppdata() {
		//depending on OS where our save folder will go
		String os = System.getProperty("os.name").toLowerCase();
		//MAC OS Xs
		if (os.contains("mac")) {
			// The OS name is matched in order: "mac" first, then "inux" or "nix", then "win".
			file = new File(getUserHome(), "Library/Application Support/.treasureseeker");
		}
		//USing Linux!? O.O
		else if (os.contains("inux") || os.contains("nix")) {
			file = new File(getUserHome(), ".treasureseeker");
		}
		//Check for windows
		else if (os.contains("win")) {
			file = new File(System.getenv("APPDATA") + "/.treasureseeker");
		}
	}
	
	private boolean compareVersions() {

		URL url = null;

		try {
			url = new URL("http://downloads.example/TreasureSeeker/TreasureSeekerVer.html");
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			
			// Only the first line of the remote page is used as the version string.
			String newVersion = in.readLine().toString();
			in.close();
			
			File f = new File(file.getPath() + "/ver.txt");
			
			// A missing ver.txt is seeded with "0", so a first run compares "0" with, say, a
			// remote "1.2" and returns false, which triggers a download.
			if (!f.exists()) {
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
					bw.write("0");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try (BufferedReader br = new BufferedReader(new FileReader(f))) {

				// Versions must match exactly as text; any other first line counts as outdated.
				if (!br.readLine().equals(newVersion)) {
					return false;
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		// Reached after any network or file error, so failing to reach the server is treated as
		// outdated.
		return false;
	}
	
	private void downloadNewVersion() {
		URL url;
		try {
			url = new URL("http://downloads.example/TreasureSeeker/TreasureSeekerVer.html");
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

			String newVersion = in.readLine().toString();
			
			URLConnection website = new URL("http://downloads.example/TreasureSeeker/TreasureSeeker.jar").openConnection();
			ReadableByteChannel rbc = Channels.newChannel(website.getInputStream());
			FileOutputStream fos = new FileOutputStream(file.getPath() + "/TreasureSeeker.jar");
			System.out.println("Downloading new file...");
			frame.setTitle("Downloading new version... (version " + newVersion + ")");
			disableButtons();
			// transferFrom copies from position 0 up to Long.MAX_VALUE bytes, which takes the
			// whole stream. Fewer bytes than the reported content length aborts the update. An
			// unknown length (-1) always passes.
			if (fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE) < website.getContentLengthLong())
				throw new IOException("Download cut short");
			// ver.txt is written only after the size check, so a short download keeps the old
			// version recorded and the next comparison retries.
			File f = new File(file.getPath() + "/ver.txt");
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
				bw.write(newVersion);
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("All done!!");
			frame.setTitle("Treasure Seeker v" + newVersion + " Launcher");
			enableButtons();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Re-enables the buttons so the user can retry after a failed transfer.
			enableButtons();
		}
	}
	
	private void disableButtons() {
		play.setEnabled(false);
		force.setEnabled(false);
		exit.setEnabled(false);
	}
	private void enableButtons() {
		play.setEnabled(true);
		force.setEnabled(true);
		exit.setEnabled(true);
	}
	
	private void buttonPresses() {
		play.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The window is disposed before runGame, so any download runGame needs
						// happens with no launcher showing.
						frame.dispose();
						runGame();
					}
				}
		);
		force.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The download runs off the event thread so the window can keep repainting
						// during the transfer.
						new Thread(() -> downloadNewVersion()).start();
					}
				}
		);
		exit.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						System.exit(0);
					}
				}
		);
	}
	
	public static void main(String args[]) {
		// The constructor does all the work on the main thread, including the startup version
		// check and download.
		new Launcher();
	}

}
