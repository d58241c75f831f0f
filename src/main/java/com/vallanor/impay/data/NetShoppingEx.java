/*
 * Holds the parameters of mall shop requests, set one by one through setters, and turns them into
 * two strings for a chosen action. getRequestStr builds a query-string fragment of named
 * parameters, and getRequestStrToSign joins the same values, in the same order and with the same
 * encoding, without names or separators. Both read the shared fields, so each field an action uses
 * must be set before either is called. Each call also stores its result in reqStr or reqStrToSign,
 * overwriting the previous one.
 */
package com.vallanor.impay.data;

import com.vallanor.impay.utils.LogUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 商城购物接口支付信息处理
 */
public class NetShoppingEx implements Serializable {
    /**
     * Last results of getRequestStr and getRequestStrToSign; each call resets its own field to
     * empty before building.
     */
    private String reqStr;
    private String reqStrToSign;
    // MallqueryProductByType
    private String productType;
    // MallqueryProductBySmallType
    private String smallType;
    // MallselectProduct
    private String searchName;
    private String pageIndex;
    // MallqueryProductByBarCode
    private String barCode;
    // MallproductTransExpenses
    private String products;
    // MalljfpaySubmitPayInfo
    private String amount;
    private String addressId;
    private String contact;// 联系人
    private String phone;// 电话
    private String province;// 省
    private String detailAddress;
    private String postalCode;
    private String remark;

    /***
     *  组装字符串
     *
     * @param doAction
     * @return
     */
    public String getRequestStr(String doAction) {
        reqStr = "";
        try {
            if ("MallqueryProductByBarCode".equals(doAction)) { // 按条码商品查询
                reqStr = "&amp;barCode=" + barCode;
            } else if ("MallqueryProduct".equals(doAction)) {    // 商品查询
                reqStr = "";
            } else if ("MallqueryProductByType".equals(doAction)) { //大类商品查询
                reqStr = "&amp;productType=" + URLEncoder.encode(productType, "UTF-8");
            } else if ("MallqueryProductBySmallType".equals(doAction)) { // 小类商品查询
                reqStr = "&amp;productType=" + URLEncoder.encode(productType, "UTF-8");
                reqStr += "&amp;smallType=" + URLEncoder.encode(smallType, "UTF-8");
            } else if ("MallselectProduct".equals(doAction)) {//模糊查询
                reqStr = "&amp;searchName=" + URLEncoder.encode(searchName, "UTF-8");
                reqStr += "&amp;pageIndex=" + pageIndex;
            } else if ("MallproductTransExpenses".equals(doAction)) {//运费查询
                reqStr = "&amp;products=" + URLEncoder.encode(products, "UTF-8");
            } else if ("MalljfpaySubmitPayInfo".equals(doAction)) {//商品购买
                reqStr = "&amp;products=" + URLEncoder.encode(products, "UTF-8");
                reqStr += "&amp;amount=" + amount;
                reqStr += "&amp;addressId=" + addressId;
                reqStr += "&amp;contact=" + URLEncoder.encode(contact, "UTF-8");
                reqStr += "&amp;phone=" + phone;
                reqStr += "&amp;province=" + URLEncoder.encode(province, "UTF-8");
                reqStr += "&amp;detailAddress=" + URLEncoder.encode(detailAddress, "UTF-8");
                reqStr += "&amp;postalCode=" + postalCode;
                reqStr += "&amp;remark=" + URLEncoder.encode(remark, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            reqStr = "";
        }
        LogUtil.printInfo(reqStr);
        return reqStr;
    }

    /**
     * Uses the same branches and value encoding as getRequestStr but concatenates only the values,
     * so the same searchName "a b" and pageIndex "2" give "a+b2". Null fields and unknown actions
     * behave as in getRequestStr.
     */
    public String getRequestStrToSign(String doAction) {
        reqStrToSign = "";
        try {
            if ("MallqueryProductByBarCode".equals(doAction)) { // 按条码商品查询
                reqStrToSign = barCode;
            } else if ("MallqueryProduct".equals(doAction)) {    // 商品查询
                reqStrToSign = "";
            } else if ("MallqueryProductByType".equals(doAction)) { //大类商品查询
                reqStrToSign = URLEncoder.encode(productType, "UTF-8");
            } else if ("MallqueryProductBySmallType".equals(doAction)) { // 小类商品查询
                reqStrToSign = URLEncoder.encode(productType, "UTF-8");
                reqStrToSign += URLEncoder.encode(smallType, "UTF-8");
            } else if ("MallselectProduct".equals(doAction)) {//模糊查询
                reqStrToSign = URLEncoder.encode(searchName, "UTF-8");
                reqStrToSign += pageIndex;
            } else if ("MallproductTransExpenses".equals(doAction)) {//运费查询
                reqStrToSign = URLEncoder.encode(products, "UTF-8");
            } else if ("MalljfpaySubmitPayInfo".equals(doAction)) {//商品购买
                // Purchase values are joined in the order products, amount, addressId, contact,
                // phone, province, detailAddress, postalCode, remark, the same order getRequestStr
                // uses.
                reqStrToSign = URLEncoder.encode(products, "UTF-8");
                reqStrToSign += amount;
                reqStrToSign += addressId;
                reqStrToSign += URLEncoder.encode(contact, "UTF-8");
                reqStrToSign += phone;
                reqStrToSign += URLEncoder.encode(province, "UTF-8");
                reqStrToSign += URLEncoder.encode(detailAddress, "UTF-8");
                reqStrToSign += postalCode;
                reqStrToSign += URLEncoder.encode(remark, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            reqStrToSign = "";
        }
        LogUtil.printInfo(reqStrToSign);
        return reqStrToSign;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setSmallType(String smallType) {
        this.smallType = smallType;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public void setPageIndex(String pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public void setProducts(String products) {
        this.products = products;
    }

    /**
     * Sets the amount field, which only the MalljfpaySubmitPayInfo action reads.
     */
    public void setTransAmount(String amount) {
        this.amount = amount;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }


}
