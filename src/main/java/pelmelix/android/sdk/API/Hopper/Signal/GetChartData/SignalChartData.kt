package pelmelix.android.sdk.API.Hopper.Signal.GetChartData

class SignalChartData
