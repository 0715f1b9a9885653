/*
 * Static helpers over the xUtils DbUtils store, covering the cart's OrderDetailEntity rows and the
 * WxpayOrderParamEntity rows kept per order. Each call opens the store with DbUtils.create on the
 * given context and runs one save, delete, count or query. A DbException is printed and swallowed,
 * so a failed list query returns null and a failed count returns 0, and callers have to check for
 * null. Cart filtering by order type and nurse type is built up in getShoppingCartItemsByType.
 */
package com.melbevo.nursehome.userapp.tools;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.melbevo.nursehome.userapp.entity.OrderDetailEntity;
import com.melbevo.nursehome.userapp.entity.WxpayOrderParamEntity;

import java.util.List;

public class DBUtils {

	public static void saveObj(Context mContext, Object obj) {
		DbUtils db = DbUtils.create(mContext);
		try {
			db.save(obj);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public static void deleteObj(Context mContext, Object obj) {
		DbUtils db = DbUtils.create(mContext);
		try {
			db.delete(obj);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public static <E> List<E> getAllObjects(Context mContext, Class<E> className) {
		List<E> lists = null;
		DbUtils db = DbUtils.create(mContext);
		try {
			lists = db.findAll(Selector.from(className));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return lists;
	}

	/***
	 * 按类型查询
	 * 
	 * @param mContext
	 * @param className
	 * @param typeName
	 *            类型名
	 * @return
	 */
	public static List<Object> getObjectsByOrderType(Context mContext, Class className, String typeName) {
		List<Object> lists = null;
		DbUtils db = DbUtils.create(mContext);
		try {
			// Filters on a column named typeName in whatever class is passed, sorted ascending by
			// id.
			lists = db.findAll(Selector.from(className).where(WhereBuilder.b("typeName", "=", typeName)).orderBy("id"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return lists;
	}

	/***
	 * 获取购物车里面所有的商品
	 * 
	 * @param mContext
	 * 
	 * @return
	 */
	public static List<OrderDetailEntity> getAllCartItems(Context mContext) {
		List<OrderDetailEntity> lists = null;
		DbUtils db = DbUtils.create(mContext);
		try {
			lists = db.findAll(OrderDetailEntity.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return lists;
	}

	/***
	 * 获得购物车中所有预约单的数量
	 * 
	 * @param mContext
	 * @return
	 */
	public static long getAllCartItemsCount(Context mContext) {
		DbUtils db = DbUtils.create(mContext);
		long count = 0;
		try {
			// Counts all cart rows. A failure leaves the count at 0, which looks the same as an
			// empty cart.
			count = db.count(OrderDetailEntity.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return count;
	}

	/***
	 * 删除所有预约单
	 * 
	 * @param mContext
	 */
	public static void deleteAllCartItems(Context mContext) {
		// Rows are loaded first and then removed one at a time through deleteObj, which opens the
		// store again for each row. An empty or failed load returns without deleting anything.
		List<OrderDetailEntity> list = getAllCartItems(mContext);
		if (null == list || list.size() == 0){
			return;}
		for (OrderDetailEntity orderDetailEntity : list) {
			deleteObj(mContext, orderDetailEntity);
		}
	}

	/***
	 * 获取购物车里面直接预约的商品
	 * 
	 * @param mContext
	 * 
	 * @return
	 */
	public static List<OrderDetailEntity> getZhiJieCartItems(Context mContext) {
		List<OrderDetailEntity> lists = null;
		DbUtils db = DbUtils.create(mContext);
		try {
			lists = db.findAll(Selector.from(OrderDetailEntity.class).where(WhereBuilder.b("orderType", "=", "直接预约")).orderBy("id"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return lists;
	}

	/***
	 * 获取购物车里面点名预约的商品
	 * 
	 * @param mContext
	 * @return
	 */
	public static List<OrderDetailEntity> getDianMingCartItems(Context mContext) {
		List<OrderDetailEntity> lists = null;
		DbUtils db = DbUtils.create(mContext);
		try {
			lists = db.findAll(Selector.from(OrderDetailEntity.class).where(WhereBuilder.b("orderType", "=", "点名预约")).orderBy("id"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return lists;
	}

	/***
	 * 获取购物车里面获得指定类型商品列表
	 * 
	 * @param mContext
	 * 
	 * @param orderType
	 *            预定类型
	 * @param nurseType
	 *            护理类型，小于0时不按此过滤
	 * @return
	 */
	public static List<OrderDetailEntity> getShoppingCartItemsByType(Context mContext, String orderType, int nurseType) {
		List<OrderDetailEntity> lists = null;
		String mOrderType = "";
		// The free-form orderType is mapped to one of the two stored labels. "点名" is tested first,
		// so a string holding both maps to 点名预约, and a string holding neither adds no orderType
		// condition. orderType must not be null, because contains is called outside the try.
		if (orderType.contains("点名")){
			mOrderType = "点名预约";}
		else if (orderType.contains("直接")){
			mOrderType = "直接预约";}

		int mNurseType = nurseType;

		WhereBuilder wb = WhereBuilder.b();
		if (!TextUtils.isEmpty(mOrderType)){
			wb.and("orderType", "=", mOrderType);}

		// Example: orderType "直接" with nurseType -1 filters on orderType only. A nurseType of 0 or
		// more also adds an equality test on nurseType.
		if (mNurseType >= 0){
			wb.and("nurseType", "=", mNurseType);}

		DbUtils db = DbUtils.create(mContext);
		try {
			// The true flag sorts by id descending, unlike the other queries here, which sort
			// ascending.
			lists = db.findAll(Selector.from(OrderDetailEntity.class).where(wb).orderBy("id", true));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return lists;
	}

	/***
	 * 根据订单的id获取该订单对应的微信支付时填写的订单参数表（微信支付信息实体表）
	 * 
	 * @param mContext
	 * @param orderId
	 *            订单id
	 * @return
	 */
	public static List<WxpayOrderParamEntity> getWxpayParamByOrderId(Context mContext, String orderId) {
		List<WxpayOrderParamEntity> lists = null;
		DbUtils db = DbUtils.create(mContext);
		try {
			lists = db.findAll(Selector.from(WxpayOrderParamEntity.class).where(WhereBuilder.b("orderId", "=", orderId)).orderBy("id"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return lists;
	}

	/***
	 * 根据订单的id删除该订单对应的微信支付时填写的订单参数表（微信支付信息实体表）
	 * 
	 * @param mContext
	 * @param orderId
	 *            订单id
	 */
	public static void deleWxpayParams(Context mContext, String orderId) {
		DbUtils db = DbUtils.create(mContext);
		try {
			List<WxpayOrderParamEntity> lists = db.findAll(Selector.from(WxpayOrderParamEntity.class)
					.where(WhereBuilder.b("orderId", "=", orderId)).orderBy("id"));
			// The rows matching the order id are fetched first, and deleteAll runs only when at
			// least one was found.
			if (lists != null && lists.size() > 0){
				db.deleteAll(lists);}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
