/*
 * Joins the measures fact to its two dimension tables and prints demand totals, hourly voltage
 * averages, a count of sustained high voltage and a voltage correlation matrix.
 */
package ca.torrolin.cisri.spark.nosql

import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}
import ca.torrolin.cisri.spark.data.Configuration
import org.apache.spark.mllib.linalg.Matrix
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.avg
import org.apache.spark.sql.functions.min
import org.apache.spark.sql.functions.sum
import org.apache.spark.sql.hive.HiveContext

object AnalyzeNoSQL {

	/**
	 * Groups voltage readings by timePK and builds one vector per time, with voltages ordered by
	 * usagePointPK. Statistics.corr then correlates the columns, meaning usage points across
	 * times. The columns line up only if every time has readings for the same usage points. For
	 * example, readings (7, 120.5) and (3, 121.0) become [121.0, 120.5]. getLong and getFloat
	 * require usagePointPK to be stored as a long and voltage as a float.
	 */
	def computeCorrelationMatrix(input: DataFrame): Matrix = {
		val dataset = input.select("usagePointPK", "timePK", "voltage")
		val pairRDD: RDD[(Any, (Long, Double))] = dataset.map {
			r => (r(1), (r.getLong(0), r.getFloat(2).toDouble))
		}

		val vectors = pairRDD.groupByKey.map(r => Vectors.dense(r._2.toArray.sorted.map(_._2)))

		Statistics.corr(vectors)
	}

	def performAnalyze(sc: SparkContext, sqlContext: SQLContext, measures: DataFrame) {
		import sqlContext.implicits._

		// Récupérer le volume de demande par point de mesure
		measures.groupBy($"usagePointID").agg(sum($"demand")).sort($"usagePointID".desc).show()

		// Récupérer le profile de tension moyen par heure de la journée
		measures.groupBy($"hourInDay").agg(avg($"voltage")).sort($"hourInDay".asc).show(30)

		// Récupérer les chutes de tension
		val window = Window.partitionBy("usagePointID").orderBy("timePK").rowsBetween(-3, 0)
		// The window covers the current row and the three before it, by timePK, for each usage
		// point.
		val minvoltage = min(measures("voltage")).over(window)
    	// A minimum above 125 means all of up to four consecutive readings exceed 125.
    	println(measures.select(minvoltage.as("minvoltage")).filter($"minvoltage" > 125).count())
		
		// Récupérer les corrélations
		val dataset = measures.where("linePK = 1 AND year = 2015") // Comment faire pour toutes les lignes ?
		println(computeCorrelationMatrix(dataset).toString())
	}

	def main(args: Array[String]) {
		val sc = new SparkContext(new SparkConf().setAppName("Sandbox"))
		val sqlContext = new HiveContext(sc)

		val measuresFact = sqlContext.read.parquet(s"${Configuration.EXPERIMENT_PATH}/Measures.parquet")
		val powerSystemResourceDim = sqlContext.read.parquet(s"${Configuration.EXPERIMENT_PATH}/PowerSystemResource.parquet")
		val timeDim = sqlContext.read.parquet(s"${Configuration.EXPERIMENT_PATH}/Time.parquet")
		// These are inner joins, so fact rows without a matching dimension row are dropped.
		val measures = measuresFact.join(powerSystemResourceDim, "usagePointPK").join(timeDim, "timePK")
		measures.registerTempTable("measures")

		performAnalyze(sc, sqlContext, measures)
	}
}
