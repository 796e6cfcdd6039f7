// Stand-in for CICS's LINK, so the program runs outside CICS:
//   java -cp target/classes CicsLink [-debug] [REQUEST [NAME=VALUE ...]]
// REQUEST, padded with blanks to 16 characters, names the channel; each NAME=VALUE becomes a container
// (its VALUE in UTF-8); -debug first writes an item to TSQ DDWZMSGS. After the task it prints each container
// on the channel as "container NAME: TEXT"; a task that abends prints "abend CODE" and exits 1.
import java.nio.charset.StandardCharsets;

import com.ibm.cics.server.Channel;
import com.ibm.cics.server.CicsConditionException;
import com.ibm.cics.server.TSQ;
import com.ibm.cics.server.Task;
import com.ibm.ddw.java.util.cicsds.DDWCicsDSAppStartStopStatus;

public class CicsLink {

	public static void main(String[] args) throws CicsConditionException {
		try {
			Channel channel = link(args);
			if (channel != null) {
				for (String name : channel.getContainerNames()) {
					System.out.println("container " + name + ": " + new String(channel.getContainer(name).get()));
				}
			}
		} catch (Task.AbendError abend) {
			System.out.println("abend " + abend.getMessage());
			System.exit(1);
		}
	}

	/** Links to the program in a new task; returns the task's channel, or null when there is none. */
	static Channel link(String... args) throws CicsConditionException {
		int next = 0;
		if (args.length > 0 && args[0].equals("-debug")) {
			TSQ debugQueue = new TSQ();
			debugQueue.setName("DDWZMSGS");
			debugQueue.writeItem("debug".getBytes());
			next++;
		}
		Channel channel = null;
		if (next < args.length) {
			channel = new Channel(String.format("%-16s", args[next++]));
			for (; next < args.length; next++) {
				int equals = args[next].indexOf('=');
				channel.createContainer(args[next].substring(0, equals))
						.put(args[next].substring(equals + 1).getBytes(StandardCharsets.UTF_8), "1208");
			}
		}
		new Task(channel);
		DDWCicsDSAppStartStopStatus.main(new String[0]);
		return channel;
	}
}
