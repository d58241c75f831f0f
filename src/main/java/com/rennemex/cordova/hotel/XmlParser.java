/*
 * Turns a hotel detail XML reply into a JSON string. adjustHotelDetailResult walks the document
 * with an Android pull parser, filling a Data object and its nested HotelDetailResponse, Room and
 * RatePlan objects mostly by tag name alone. It links each child object to its parent when the
 * child's closing tag is read. The filled Data is wrapped in ParentData and serialized with Gson.
 */
package com.rennemex.cordova.hotel;

import android.util.Log;
import android.util.Xml;

import com.google.gson.Gson;
import com.rennemex.cordova.hotel.model.HotelDetial.Data;
import com.rennemex.cordova.hotel.model.HotelDetial.HotelDetailResponse;
import com.rennemex.cordova.hotel.model.HotelDetial.ParentData;
import com.rennemex.cordova.hotel.model.HotelDetial.RatePlan;
import com.rennemex.cordova.hotel.model.HotelDetial.Room;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

public class XmlParser{
	String TAG="XmlParser";
	public XmlParser(){
		super();
	}
	public static  InputStream stringToInputStream(String in) throws Exception{
		// The string is encoded as UTF-8 bytes to match the encoding passed to the parser in
		// setInput.
		return new ByteArrayInputStream(in.getBytes("UTF-8"));
	}
	
	/**
	 * 解析xml，返回JSON
	 */
	public String adjustHotelDetailResult(String result) throws SAXException, IOException, Exception {   
		// Every model object exists from the start, so a field tag that comes before its enclosing
		// start tag writes into these placeholders; ratePlan alone starts null and is non-null
		// only between a ratePlan start tag and its end tag.
		ParentData parentData = new ParentData();
		Data data = new Data();     
		HotelDetailResponse hotelDetailResponse = new HotelDetailResponse();
		Room room = new Room();     
		List<Room> rooms = new ArrayList<Room>();
		RatePlan ratePlan = null;
		List<RatePlan> ratePlans = new ArrayList<RatePlan>();
		InputStream is = stringToInputStream(result);
		//创建一个xml解析器
		XmlPullParser parser = Xml.newPullParser();    
		parser.setInput(is, "UTF-8");//为Pull解释器设置要解析的XML数据         
		int eventType;  
		  
		//    读取事件码，循环读取事件信息  
		eventType = parser.getEventType();         
		while(eventType != XmlPullParser.END_DOCUMENT){           
			switch (eventType) {               
				case XmlPullParser.START_TAG:                 
					String text = "";   
					String name = parser.getName();
					// The text is read by advancing the parser one event. The loop's own next()
					// then moves past that event, so the TEXT event is not seen again in the
					// switch. An element with no text keeps "", and the tag that follows it is
					// handled in the next round.
					int following = parser.next();
					if(following==XmlPullParser.TEXT){
						text = parser.getText();
						Log.i(TAG,"text:" + text);
					}
		             	
					Log.i(TAG,"name:" + name);
					// Tags are matched by name alone, whatever their depth, so "name" always sets
					// the current room.
					if (name.equals("data")) {
						// 根节点，无需处理
					}else if(name.equals("resultCode")){
						data.setResultCode(text);
						
					}else if(name.equals("resultMsg")){
						data.setResultMsg(text);
					}else if(name.equals("hotelDetailResponse")){
						hotelDetailResponse = new HotelDetailResponse();
					}else if(name.equals("retCode")){
						hotelDetailResponse.setRetCode(text);
					}else if(name.equals("retMsg")){
						hotelDetailResponse.setRetMsg(text);
					}else if(name.equals("hotelId")){
						hotelDetailResponse.setHotelId(text);
					}else if(name.equals("hotelName")){
						hotelDetailResponse.setHotelName(text);
					}else if(name.equals("starRate")){
						hotelDetailResponse.setStarRate(text);
					}else if(name.equals("address")){
						hotelDetailResponse.setAddress(text);
					}else if(name.equals("phone")){
						hotelDetailResponse.setPhone(text);
					}else if(name.equals("thumbNailUrl")){
						hotelDetailResponse.setThumbNailUrl(text);
					}else if(name.equals("city")){
						hotelDetailResponse.setCity(text);
					}else if(name.equals("district")){
						hotelDetailResponse.setDistrict(text);
					}else if(name.equals("businessZone")){
						hotelDetailResponse.setBusinessZone(text);
					}else if(name.equals("lowRate")){
						hotelDetailResponse.setLowRate(text);
					}else if(name.equals("facilities")){
						hotelDetailResponse.setFacilities(text);
					}else if(name.equals("generalAmenities")){
						hotelDetailResponse.setGeneralAmenities(text);
					}else if(name.equals("traffic")){
						hotelDetailResponse.setTraffic(text);
					}else if(name.equals("room")){
						room=new Room();
					}else if(name.equals("roomTypeId") && ratePlan == null){
						room.setRoomTypeId(text);
					}else if(name.equals("rooms")){
						rooms = new ArrayList<Room>();
					}else if(name.equals("name")){
						room.setName(text);
					}else if(name.equals("imageUrl")){
						room.setImageUrl(text);
					}else if(name.equals("floor")){
						room.setFloor(text);
					}else if(name.equals("broadnet")){
						room.setBroadnet(text);
					}else if(name.equals("bedType")){
						room.setBedType(text);
					}else if(name.equals("description")){
						room.setDescription(text);
					}else if(name.equals("comments")){
						room.setComments(text);
					}else if(name.equals("ratePlans")){
						ratePlans = new ArrayList<RatePlan>();
					}else if(name.equals("ratePlan")){
						ratePlan = new RatePlan();
					}else if(name.equals("ratePlanId")){
						ratePlan.setRatePlanId(text);
					}else if(name.equals("ratePlanName")){
						ratePlan.setRatePlanName(text);
					}else if(name.equals("status")){
						ratePlan.setStatus(text);
					}else if(name.equals("roomTypeId")){
						ratePlan.setRoomTypeId(text);
					}else if(name.equals("totalRate")){
						ratePlan.setTotalRate(text);
					}else if(name.equals("averageRate")){
						ratePlan.setAverageRate(text);
					}else if(name.equals("currentAlloment")){
						ratePlan.setCurrentAlloment(text);
					}else if(name.equals("minAmount")){
						ratePlan.setMinAmount(text);
					}else if(name.equals("minDays")){
						ratePlan.setMinDays(text);
					}else if(name.equals("maxDays")){
						ratePlan.setMaxDays(text);
					}
					// For an empty element such as <phone/>, the next event is its END_TAG; it
					// becomes the current event, and the continue skips the loop's final next(),
					// so the END_TAG case still handles it.
					if(following!=XmlPullParser.TEXT){
						eventType = following;
						continue;
					}
					 break;               
					  
				case XmlPullParser.END_TAG: 
					// Children are linked at closing tags: a room joins the list at </room>, a
					// plan at </ratePlan>, and the lists and the response at </ratePlans>,
					// </rooms> and </hotelDetailResponse>. These are references, so a list changed
					// after it is attached still shows those changes in the output.
					if (parser.getName().equals("hotelDetailResponse")) { 
						data.setHotelDetailResponse(hotelDetailResponse);
					} else if(parser.getName().equals("rooms")){
						hotelDetailResponse.setRooms(rooms);
					} else if(parser.getName().equals("room")){
						rooms.add(room);
					} else if(parser.getName().equals("ratePlan")){
						ratePlans.add(ratePlan);
						ratePlan = null;
					}else if(parser.getName().equals("ratePlans")){
						// The plans go to whichever room is current, the one created by the last
						// room start tag.
						room.setRatePlans(ratePlans);
					} 
					break;
					  
			}           
			eventType = parser.next();      
		}
		Log.i(TAG,"data:" + data.toString());
		parentData.setData(data);
		Gson gson = new Gson();
		// Gson serializes the whole tree through parentData and by default leaves out any field
		// that is still null.
		String dataJson = gson.toJson(parentData);
		
		return dataJson;   
	}

}
