/*
 * Holds one cost row: a database id, eight text fields including the cost, and four integer
 * positions, each with a getter and a setter. The full constructor is used when rows are read from
 * the database. The empty constructor lets the XML parser fill an item through setters, and any
 * field it does not set stays null or 0.
 */
package buba.electric.mobileelectrician.cost;

import java.io.Serializable;

class CostItem implements Serializable {

	/**
	 * Row key: the database assigns it on insert, and update uses it to find the row to overwrite.
	 */
	private long id;	
	private String name;
	private String load;
	private String voltage;
	private String cos;
	private String count;
	private String work;
	private String days;
	private int posLoad;
	private int posWork;
	private int posType;
	/**
	 * Stored in the Many column and written to XML as the cost attribute.
	 */
	private String cost;
	private int posEd;
	
	public long getId() {
		return id;
	}
	
	void setPosLoad(int param) {
		this.posLoad = param;
	}
	void setId(long param) {
		this.id = param;
	}
	void setName(String param) {
		this.name = param;
	}
	
	String getCost() {
		return cost;
	}
	
	void setPosWork(int param) {
		this.posWork = param;
	}
	void setCost(String param) {
		this.cost = param;
	}
	public String getName() {
		return name;
	}
	
	void setPosType(int param) {
		this.posType = param;
	}
	void setLoad(String param) {
		this.load = param;
	}
	public String getLoad() {
		return load;
	}
	
	void setPosEd(int param) {
		this.posEd = param;
	}
	
	void setVoltage(String param) {
		this.voltage = param;
	}
	public String getVoltage() {
		return voltage;
	}
	
	void setCos(String param) {
		this.cos = param;
	}
	public String getCos() {
		return cos;
	}
	
	void setCount(String param) {
		this.count = param;
	}
	public String getCount() {
		return count;
	}
	
	void setWork(String param) {
		this.work = param;
	}
	
	public String getWork() {
		return work;
	}
	
	void setDays(String param) {
		this.days = param;
	}
	
	String getDays() {
		return days;
	}
	
	int getPosLoad() {
		return posLoad;
	}
	int getPosWork() {
		return posWork;
	}
	int getPosEd() {
		return posEd;
	}
	int getPosType() {
		return posType;
	}
	
	/**
	 * The arguments after the id follow the table's column order, from Name through PosEd.
	 */
	CostItem(long param_id, String param_name, String param_load,String param_voltage, 
			String param_cos,String param_count, String param_work,  String param_days,
			int param_poslaod, int param_posWork, int param_posType,String param_cost, int param_posEd ){
		this.id = param_id;
		this.name = param_name;
		this.load = param_load;
		this.voltage = param_voltage;
		this.cos = param_cos;
		this.count = param_count;
		this.work =  param_work;		
		this.days = param_days;
		this.posLoad = param_poslaod;
		this.posWork = param_posWork;
		this.posType = param_posType;
		this.cost = param_cost;
		this.posEd = param_posEd;
	}
	
	CostItem() {

	}
}
