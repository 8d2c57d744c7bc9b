/*
 * Four account categories; AccountTypeMap.CATEGORY_MAP assigns one to each account type it lists.
 */
package org.norrenex.muu.tubetter.constants;

public enum  AccountCategory
{
	NONE,
	CONTENT,
	POST,
	BOTH
}
