/*
 * Maps a usage point, day, hour and random draw to demand and voltage values.
 */
package ca.torrolin.cisri.spark.profile

/**
 * Generation Profile for Measure
 */
trait Profile extends  Serializable {
  def demandAtDayAndHour( usagePointPK:Long, dayInWeek:Int, hourInDay:Int, rndValue:Float):Float
  def voltageAtDayAndHour( usagePointPK:Long, dayInWeek:Int, hourInDay:Int, rndValue:Float):Float
}
