/*
 * One loaded price: numeric item id, raw amount and formatted label.
 */
package com.welvodor.BillingHub;

class PriceData
{
	public int m_iItemId;
	public float m_fPrice;
	public String m_sPrice;
	
	public PriceData(int iItemId, float fPrice, String sPrice)
	{
		m_iItemId = iItemId;
		m_fPrice = fPrice;
		m_sPrice = sPrice;
	}
}
