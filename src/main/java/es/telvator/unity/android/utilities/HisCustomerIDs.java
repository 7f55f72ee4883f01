/*
 * Checks a customer ID against a fixed in-memory list that is empty as built.
 */
package es.telvator.unity.android.utilities;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class HisCustomerIDs
{
    private static List<String> _customerIDs = new LinkedList<>(Arrays.asList(
    ));

    public static boolean getCustomerID(String customerID)
    {
        // An empty or null list accepts any ID; otherwise only an exact case-sensitive match
        // returns true.
        if (_customerIDs == null || _customerIDs.size() == 0)
        {
            return true;
        }
        else
        {
            for (String id : _customerIDs)
            {
                if (id.equals(customerID))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
