// Stand-in for the game, Treasure Seeker, which is not rebuilt here: a window titled "Treasure Seeker".
// stubs/serve.sh packs it into stubs/downloads/TreasureSeeker/TreasureSeeker.jar, the jar the launcher downloads and runs.
import javax.swing.JFrame;

public class TreasureSeeker {

	public static void main(String[] args) {
		JFrame frame = new JFrame("Treasure Seeker");
		frame.setSize(400, 250);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
