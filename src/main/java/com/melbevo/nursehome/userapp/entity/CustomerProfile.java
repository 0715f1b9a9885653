/*
 * Cloud object of class CustomerProfile that stores a customer's real name, ID card number and
 * avatar file as fields. It links contacts through a relation named contacts. Setters write
 * through put or the relation, and getters read back the same keys. getContacts runs a background
 * query on that relation.
 */
package com.melbevo.nursehome.userapp.entity;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@AVClassName("CustomerProfile")
public class CustomerProfile extends AVObject implements Serializable
{
	/**
	 * Description:设置客户真实姓名
	 */
	public void setRealName(String realName)
	{
		this.put("realName", realName);
	}
	
	/**
	 * Description:获取客户真实姓名
	 */
	public String getRealName()
	{
		return this.getString("realName");
	}
	
	/**
	 * Description:设置客户身份证
	 */
	public void setIdCard(String idCard)
	{
		// Stored under the key IdCard with a capital I, unlike realName; getIdCard and toString
		// read that same key.
		this.put("IdCard", idCard);
	}
	
	/**
	 * Description:获取客户身份证
	 */
	public String getIdCard()
	{
		return this.getString("IdCard");
	}
	
	/**
	 * Description:设置联系人列表
	 */
	public void setContacts(UserAddress contact)
	{
		// Adds one contact to the relation instead of replacing a list, so repeated calls
		// accumulate contacts.
		this.getRelation("contacts").add(contact);
	}

	/**
	 * Description:获取联系人列表（后台异步填充）
	 */
	public List<UserAddress> getContacts()
	{
		// This list is returned at once, before the query completes; the callback fills it later,
		// and on error it stays empty.
		List<UserAddress> userAddressList = new ArrayList<UserAddress>();
		AVQuery<UserAddress> query = this.<UserAddress>getRelation("contacts").getQuery();
		query.findInBackground(new FindCallback<UserAddress>() 
		{
			@Override
			public void done(List<UserAddress> avObj, AVException e) 
			{
				if (e == null) 
				{
					// Cleared before copying, so the list holds only this query's result.
					userAddressList.clear();
					for(UserAddress userAddress:avObj)
					{
						userAddressList.add(userAddress);
					}
				} 
			}
		});
		
		return userAddressList;
	}
	
	/**
	 * Description:设置客户头像
	 */
	public void setAvatar(AVFile avatar)
	{
		this.put("avatar", avatar);
	}
	/**
	 * Description:获取客户头像
	 */
	public AVFile getAvatar()
	{
		return this.getAVFile("avatar");
	}
	
	@Override
	public String toString()
	{
		return "realName="+this.getRealName()+", IdCard="+this.getIdCard();
	}
}
