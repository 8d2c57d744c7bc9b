/*
 * Checks accounts one at a time, remembering each account type it has seen in this instance. A
 * second account of an already seen type is rejected unless MULTI_ACCOUNT is available, and a
 * FACEBOOK account also needs TUBEBOOK.
 */
package org.norrenex.muu.tubetter.service;

import java.util.ArrayList;
import java.util.List;

import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;

public class AdditionalFunctionChecker
{
	private List<Integer> accountTypeCache;
	
	public AdditionalFunctionChecker()
	{
		accountTypeCache = new ArrayList<Integer>();
	}

	public boolean isValidAccount(AccountInfo data)
	{
		if(data == null)
			return false;
		if(accountTypeCache.contains(data.getType().getValue())
				&& AdditionalFunctionManager.getInstance().isAvailable(AdditionalFunctionManager.MULTI_ACCOUNT) == false)
			return false;
		// The type is recorded before the FACEBOOK check, so it counts as seen even when that
		// check then returns false.
		if(accountTypeCache.contains(data.getType().getValue()) == false)
			accountTypeCache.add(data.getType().getValue());
		return data.getType() != AccountType.FACEBOOK
				|| AdditionalFunctionManager.getInstance().isAvailable(AdditionalFunctionManager.TUBEBOOK);
	}
}
