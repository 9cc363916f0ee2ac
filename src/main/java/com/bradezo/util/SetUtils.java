package com.bradezo.util;

import java.util.Set;

public class SetUtils
{

	/**
	 * filterSet 에 targetArr 내용이 하나라도 포함되어 있는지 리턴.
	 * 
	 * @param filterSet
	 *            기준이 되는 set
	 * @param targetArr
	 *            기준의 필터링되야 하는 대상 array
	 * @return filterSet에 무엇인가 포함되면 true 리턴
	 */
	public static <T> boolean isContain(Set<T> filterSet, T[] targetArr)
	{
		// A null or empty set, or a null array, gives false; an empty array also gives false.
		if(filterSet == null ||  filterSet.size() == 0 || targetArr == null)
		{
			return false;
		}

		for(T target : targetArr)
		{
			if(filterSet.contains(target))
				return true;
		}
		return false;
	}
}
