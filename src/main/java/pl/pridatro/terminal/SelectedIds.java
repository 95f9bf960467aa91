/*
 * Tracks two id lists under TerminalSettings.selectionLock: ids, kept descending without
 * duplicates, and myids, parsed from a text list. parseIdList trims ids below the parsed minimum,
 * then updateSelectionState publishes whether every id in myids is present in ids.
 */
package pl.pridatro.terminal;

import java.util.ArrayList;
import java.util.List;

public class SelectedIds
{
	public ArrayList<java.lang.Integer> ids     = new ArrayList<java.lang.Integer>(); 
	public ArrayList<java.lang.Integer> myids   = new ArrayList<java.lang.Integer>();


    // wstawia id do listy utrzymywanej malejaco, bez powtorzen
    public void addId( int id )
    {
    	// Inserts before the first smaller element; e.g. ids [9,5,2] with addId(4) becomes
    	// [9,5,4,2], and addId(5) returns with no change.
    	synchronized(TerminalSettings.selectionLock)
    	{
	        if (ids.size()==0)
	        {
				ids.add(id);
	        }
	        else
	        {
	            for (int i=0; i<ids.size(); i++)
	            {
	                if (ids.get(i)==id)
	                {
	                    return;
	                }
	                else if (ids.get(i)<id)
	                {
	                    ids.add(i, id);
	
	                    return;
	                }
	            }
	
	            // Reached only when id is smaller than every element, so it goes to the end.
	            ids.add(id);
	        }
    	}
    }


    public void clearIds()
    {
    	synchronized(TerminalSettings.selectionLock)
    	{
    		ids.clear();
    	}
    }

    
    /**
     * selectionState becomes 0 if any id in myids is missing from ids, otherwise
     * Integer.MAX_VALUE, which also covers an empty myids.
     */
    public void updateSelectionState()
    {
		synchronized(TerminalSettings.selectionLock)
		{
	        for (int i=0; i<myids.size(); i++)
	        {
	            boolean am_i = false;
	
	            for (int l=0; l<ids.size(); l++)
	            {
	                if (ids.get(l).intValue()==myids.get(i).intValue())
	                {
	                    am_i = true;
	                    break;
	                }
	            }
	
	            if (!am_i)
	            {
					TerminalSettings.selectionState = 0;
	                return;
	            }
	        }
		}

		TerminalSettings.selectionState = Integer.MAX_VALUE;
    }

    
    public void parseIdList(String idList)
    {
        String[] idst = idList.split("\\s+");

        // Needed because splitting an empty string still yields one empty token.
        if (idList.length()==0) 
        {
        	idst = null;
        }

        if (idst==null || idst.length==0)
        {
        	TerminalSettings.selectedCount = 0;
			TerminalSettings.selectedMax = 0;
        	myids = new ArrayList<java.lang.Integer>();
			return;
        }

        List<Integer> ids2 = new ArrayList<Integer>();
        
        for (int i=0; i<idst.length; i++)
        {
            ids2.add(  TerminalUtils.parseIntSafe(idst[i]) );
        }

        int the_min = ids2.get(0);
        int the_max = ids2.get(0);
        
        for (int i=1; i<ids2.size(); i++)
        {
            if (ids2.get(i)<the_min)
            {
                the_min = ids2.get(i);
            }
            
            if (ids2.get(i)>the_max)
            {
                the_max = ids2.get(i);
            }
        }

        synchronized(TerminalSettings.selectionLock)
        {
			TerminalSettings.selectedCount = ids2.size();
			TerminalSettings.selectedMax = the_max;

			myids = new ArrayList<java.lang.Integer>(ids2);
        	
            // ids is descending, so its smallest values sit at the end; e.g. ids [9,5,2] with "5
            // 7" drops 2, leaving [9,5], and the absent 7 then gives state 0.
            for (int i=ids.size()-1; i>=0 && ids.get(i)<the_min; i--)
            {
                ids.remove(i);
            }
        }

		updateSelectionState();
    }

}
