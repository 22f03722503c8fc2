/*
 * Returns the supplied random value unchanged as both demand and voltage, ignoring key, day and
 * hour.
 */
package ca.torrolin.cisri.spark.profile

class RandnProfile extends Profile {
  override def demandAtDayAndHour( usagePointPK:Long, dayInWeek:Int, hourInDay:Int, rndValue:Float):Float={
      rndValue
  }
  override def voltageAtDayAndHour( usagePointPK:Long, dayInWeek:Int, hourInDay:Int, rndValue:Float):Float={
      rndValue
  }

}
