package pl.pridatro.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * One zone schedule entry of AreaRepository: its day (startCount, 0 = every day) and minute of day
 * (endCount), and the zone code pairs that apply from then on. firsts.get(i) is the code a zone
 * takes when its default code is seconds.get(i).
 */
public class PairList implements Cloneable
{
	int startCount = 0;
	int endCount = 0;
	List<Integer> firsts = new ArrayList<Integer>();
	List<Integer> seconds = new ArrayList<Integer>();

	public PairList()
	{
	}

	public void add(int first, int second)
	{
		firsts.add(first);
		seconds.add(second);
	}

	/**
	 * The copy gets its own lists, so later changes to either entry leave the other alone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PairList copy = (PairList) super.clone();
		copy.firsts = new ArrayList<Integer>(firsts);
		copy.seconds = new ArrayList<Integer>(seconds);
		return copy;
	}
}
