/*
 * Splits a list into consecutive chunks of num items, with the last chunk holding the remainder.
 * For 7 items and num 3, sz is 2 + 1 = 3, giving ranges [0,3), [3,6) and [6,7). Each chunk is a
 * copy; null, empty or num <= 0 yields an empty list.
 */
package org.norrenex.muu.tubetter.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListUtil
{
	public static <T> List<List<T>> devide(List<T> source, int num)
	{		
		if(source == null || source.isEmpty() || num <= 0)
			return Collections.emptyList();
		
		int sz = source.size() / num + (source.size() % num > 0 ? 1 : 0);
		List<List<T>> result = new ArrayList<List<T>>(sz);
		for(int i = 0; i < sz; i++)
		{
			int spos = i * num;
			int epos = Math.min(spos + num, source.size());
			result.add(new ArrayList<T>(source.subList(spos, epos)));
		}
		return result;
	}
}
