import com.lanlenex.simpletracker.Target;

/**
 * Example: a target moving from the centre toward decreasing x, a few updates.
 */
public class TrackerExample {

	public static void main(String[] args) {
		Target target = new Target();
		for (int i = 0; i < 5; i++) {
			target.update();
			System.out.println("x " + target.getX() + " y " + target.getY());
		}
	}
}
