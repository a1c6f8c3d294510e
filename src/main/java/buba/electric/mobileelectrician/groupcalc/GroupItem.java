package buba.electric.mobileelectrician.groupcalc;

/**
 * Class template task for group/object
 */
class GroupItem{
    /**
     * One row of groupsData. isObject 0 marks a group and 1 an object, whose objectId holds the id
     * of its group. Flags are ints 0 or 1 to match the INTEGER columns.
     */
    private String objectName;
    private String groupName;
    private double power;
    private double ks;
    private double cos;
    private double tg;
    private double activePower;
    private double reactivePower;
    private double apparentPower;
    private int isObject;
    private int objectId;
    /**
     * For the no-argument constructor these three start at 0. The other fields get Java defaults,
     * so the names are null until set.
     */
    private int edFactor = 0;
    private int isError = 0;
    private double ko;
    private int isKo = 0;
    private int id;

    /**
     * Constructor
     */
    GroupItem() {
    }

    /**
     * Constructor
     * @param id            Group/Object ID
     * @param objectName    Object name
     * @param groupName     Group name
     * @param power         Power
     * @param ks            Ks factor
     * @param cos           cos field
     * @param tg            tg field
     * @param activePower   P field result
     * @param reactivePower Q field result
     * @param apparentPower S field result
     * @param isObject      Is item Object (1) or Group (0)
     * @param objectId      Contain groupId for Object
     * @param edFactor      Electric device factor
     * @param isError       Is object contain error
     * @param ko            Ko factor
     * @param isKo          Ko check box
     */
    GroupItem(int id, String objectName, String groupName, double power, double ks, double cos, double tg,
              double activePower, double reactivePower, double apparentPower, int isObject, int objectId,
              int edFactor, int isError, double ko, int isKo) {
        // Argument order follows the table's column order, so the readers in GroupsDb pass cursor
        // values straight through.
        this.id = id;
        this.objectName = objectName;
        this.groupName = groupName;
        this.power = power;
        this.ks = ks;
        this.cos = cos;
        this.tg = tg;
        this.activePower = activePower;
        this.apparentPower = apparentPower;
        this.reactivePower = reactivePower;
        this.isObject = isObject;
        this.objectId = objectId;
        this.edFactor = edFactor;
        this.isError = isError;
        this.ko = ko;
        this.isKo = isKo;
    }

    /**
     * Get Group/Object id
     * @return Group/Object id
     */
    public int getId() {
        return id;
    }

    /**
     * Set Group/Object id
     * @param id Group/Object id
     */
    void setId(int id){
        // This becomes the primary key on addItem, so it must differ from every id already stored.
        this.id = id;
    }

    /**
     * Set Object name
     * @param objectName Object name
     */
    void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    /**
     * Get Object name
     * @return Object name
     */
    String getObjectName() {
        return objectName;
    }

    /**
     * Set Ks factor
     * @param ks Ks factor
     */
    void setKs(double ks) {
        this.ks = ks;
    }

    /**
     * What is item? Object or Group
     * @param isObject Is item Object (1) or Group (0)
     */
    void setIsObject(int isObject) {
        // Only 0 (group) and 1 (object) are picked up by the GroupsDb list methods.
        this.isObject = isObject;
    }

    /**
     * Set Group name
     * @param groupName Group name
     */
    void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Get Group name
     * @return Group name
     */
    String getGroupName() {
        return groupName;
    }

    /**
     * Ko
     * @param ko Set Ko factor
     */
    void setKo(double ko) {
        this.ko = ko;
    }

    /**
     * Set Object ID
     * @param objectId Object ID
     */
    void setObjectId(int objectId) {
        // For an object this is the _id of its group, which getObjectsByGroupId matches on.
        this.objectId = objectId;
    }

    public void setPower(double power){
        this.power = power;
    }

    /**
     * Get Power
     * @return Power
     */
    public Double getPower() {
        // Returned boxed, but never null, since the field is a primitive double; the same holds
        // for getCos and getTg.
        return power;
    }

    /**
     * Set Cos
     * @param cos Cos
     */
    public void setCos(double cos) {
        this.cos = cos;
    }

    /**
     * Set Electric device factor
     * @param edFactor Electric device factor
     */
    void setEdFactor(int edFactor) {
        this.edFactor = edFactor;
    }

    /**
     * Get Ks factor
     * @return Ks factor
     */
    double getKs(){ return ks; }

    /**
     * Set Tg
     * @param tg Tg
     */
    public void setTg(double tg) {
        this.tg = tg;
    }

    /**
     * Is item contain error
     * @param isError Is item contain error (1) or not (0)
     */
    void setIsError(int isError) {
        this.isError = isError;
    }

    /**
     * Stored in the KO column and exported as the "ko" attribute.
     */
    double getKo(){ return ko; }

    /**
     * Set Active power (Р)
     * @param activePower Active power (Р)
     */
    void setActivePower(double activePower) {
        this.activePower = activePower;
    }

    /**
     * Set Is Ko we use?
     * @param isKo Is Ko we use (1) or not (0)
     */
    void setIsKo(int isKo) {
        this.isKo = isKo;
    }

    /**
     * Get Cos
     * @return Cos
     */
    public Double getCos() {
        return cos;
    }

    /**
     * Set Reactive power (Q)
     * @param reactivePower Reactive power (Q)
     */
    void setReactivePower(double reactivePower) {
        this.reactivePower = reactivePower;
    }

    /**
     * Get Tg
     * @return Tg
     */
    public Double getTg() {
        return tg;
    }

    /**
     * Set Apparent power (S)
     * @param apparentPower Apparent power
     */
    void setApparentPower(double apparentPower) {
        this.apparentPower = apparentPower;
    }

    /**
     * Get Active power (P)
     * @return Active power (P)
     */
    double getActivePower() {
        return activePower;
    }

    /**
     * Get Reactive power (Q)
     * @return Reactive power (Q)
     */
    double getReactivePower() {
        return reactivePower;
    }

    /**
     * Get Apparent power (S)
     * @return Apparent power (S)
     */
    double getApparentPower() {
        return apparentPower;
    }

    /**
     * What is item? Object or Group
     * @return Is item Object (1) or Group (0)
     */
    int getIsObject() {
        return isObject;
    }

    /**
     * Get object id (Group id for choose object)
     * @return Object id (Group id for choose object)
     */
    int getObjectId() {
        return objectId;
    }

    /**
     * Get Electric device factor
     * @return Electric device factor
     */
    int getEdFactor() {
        return edFactor;
    }

    /**
     * Is item contain error
     * @return Is item contain error (1) or not (0)
     */
    int getIsError() {
        return isError;
    }

    /**
     * Is Ko we use?
     * @return Is Ko we use (1) or not (0)
     */
    int getIsKo() {
        return isKo;
    }
}
