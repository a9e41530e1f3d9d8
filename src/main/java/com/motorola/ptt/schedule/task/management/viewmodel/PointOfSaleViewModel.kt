/*
 * Holds point-of-sale data for the screen: getPointOfSales passes its optional size, page,
 * location and name filters, together with allPointOfSales, to the repository, and hands the
 * result to pointOfSales through updateWith.
 */
package com.motorola.ptt.schedule.task.management.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.schedule.task.management.model.GeoLocation
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.management.repository.PointOfSaleRepository
import com.motorola.ptt.util.updateWith

class PointOfSaleViewModel(application: Application) : AndroidViewModel(application) {

    private val pointOfSaleRepository = PointOfSaleRepository(application)

    val pointOfSales = MediatorLiveData<List<PointOfSale>>()

    /**
     * This class never assigns it, so callers must set it; its current value goes with every
     * repository query.
     */
    var allPointOfSales: List<PointOfSale> = listOf()

    var currentPage = 1

    fun getPointOfSales(
        size: Int? = null,
        page: Int? = null,
        location: GeoLocation? = null,
        name: String? = null
    ) = pointOfSales.updateWith(pointOfSaleRepository.getPointOfSales(size, page, location, name, allPointOfSales))
}
