/*
 * Checks that the two internal-data records of RenrevikFunctionImpl survive a toString then parse
 * round trip. The per-task record holds a task id, a created flag and a list of extra assigns. The
 * per-project record holds a task id and, for each host, a map from project number to a node with
 * a renrevikID.
 */
package se.renrevik.integrations.jira.plugins;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import se.renrevik.integrations.jira.plugins.RenrevikFunctionImpl.RenrevikInternalData;
import se.renrevik.integrations.jira.plugins.RenrevikFunctionImpl.RenrevikPerProjectInternalData;
import se.renrevik.integrations.jira.plugins.RenrevikFunctionImpl.RenrevikPerProjectInternalDataNode;

public class InternalDataTest
{
	@Test
	public void internalDataEscapesAssignsAndRoundTrips()
	{
		RenrevikInternalData data = new RenrevikInternalData("12");
		data.extraAssign = new String[] { "a b", "x#y", "plain" };
		String stored = data.toString();
		// Traced: the id "12", the flag 1, then the assigns joined by ';', where a space becomes
		// "#S" and a literal '#' is doubled, so "a b" gives "a#Sb" and "x#y" gives "x##y".
		assertEquals("12 1 a#Sb;x##y;plain", stored);
		RenrevikInternalData parsed = RenrevikInternalData.parse(stored);
		assertEquals("12", parsed.taskID);
		assertTrue(parsed.createdInJira);
		assertArrayEquals(data.extraAssign, parsed.extraAssign);

		// A record made with a null id, its flag turned from 1 to 0, parses back with the id
		// "uncreated" and no assigns.
		RenrevikInternalData uncreated = RenrevikInternalData.parse(new RenrevikInternalData(null).toString().replace(" 1", " 0"));
		assertEquals("uncreated", uncreated.taskID);
		assertFalse(uncreated.createdInJira);
		assertNull(uncreated.extraAssign);
	}

	@Test
	public void perProjectDataRoundTripsHostsAndProjects()
	{
		RenrevikPerProjectInternalData data = new RenrevikPerProjectInternalData("T1");
		Map<Integer, RenrevikPerProjectInternalDataNode> host = data.getHostData("hostA", true);
		for (int project : new int[] { 7, 5 })
		{
			RenrevikPerProjectInternalDataNode node = new RenrevikPerProjectInternalDataNode();
			node.renrevikID = project + 37;
			host.put(project, node);
		}
		data.getHostData("hostB", true);
		assertNull(data.getHostData("hostC", false));
		// Projects 7 and 5 get renrevikIDs 44 and 42 (project + 37) but print as "5 42" before "7
		// 44", and every host line ends in a tab. The empty hostB keeps its line, and hostC,
		// looked up with create false, adds none.
		assertEquals("T1\nhostA\t5 42\t7 44\t\nhostB\t\n", data.toString());

		RenrevikPerProjectInternalData parsed = RenrevikPerProjectInternalData.parse(data.toString() + "hostC\tx 1\t9 3\t\n");
		assertEquals("T1", parsed.taskID);
		assertEquals(Integer.valueOf(44), parsed.getHostData("hostA", false).get(7).renrevikID);
		assertTrue(parsed.getHostData("hostB", false).isEmpty());
		// A pair that is not numeric is skipped, the rest of its host kept.
		assertEquals(1, parsed.getHostData("hostC", false).size());
		assertEquals(Integer.valueOf(3), parsed.getHostData("hostC", false).get(9).renrevikID);
	}
}
